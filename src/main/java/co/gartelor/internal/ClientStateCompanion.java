/*
 * Supplies the shared EligibleResponse serializer instance for kotlinx serialization.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;

public final class ClientStateCompanion {

  public final KSerializer<EligibleResponse> serializer() {
    return EligibleResponseSerializer.INSTANCE;
  }
}
