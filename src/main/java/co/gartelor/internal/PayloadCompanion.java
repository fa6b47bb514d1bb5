/*
 * Supplies the shared serializer instance that handles Linked values.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;

public final class PayloadCompanion {

  public final KSerializer<Linked> serializer() {
    return LinkedResponseSerializer.INSTANCE;
  }
}
