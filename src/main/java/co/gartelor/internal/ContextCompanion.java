/*
 * Supplies the shared serializer instance that handles NotAvailableStatus values.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;

public final class ContextCompanion {

  public final KSerializer<NotAvailableStatus> serializer() {
    return LinkAvailabilityNotAvailableSerializer.INSTANCE;
  }
}
