/*
 * Supplies the shared SdkPreferences serializer instance for kotlinx serialization.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;

public final class ConfigModelCompanion {

  public final KSerializer<SdkPreferences> serializer() {
    return SdkPreferencesSerializer.INSTANCE;
  }
}
