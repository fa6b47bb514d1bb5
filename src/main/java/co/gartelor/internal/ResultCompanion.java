/*
 * Supplies the shared RemoteConfigResponse serializer instance for kotlinx serialization.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;

public final class ResultCompanion {

  public final KSerializer<RemoteConfigResponse> serializer() {
    return RemoteConfigResponseSerializer.INSTANCE;
  }
}
