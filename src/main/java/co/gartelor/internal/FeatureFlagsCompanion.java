/*
 * Supplies the shared FeatureFlags serializer instance for kotlinx serialization.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;

public final class FeatureFlagsCompanion {

  public final KSerializer<FeatureFlags> serializer() {
    return FeatureFlagsSerializer.instance;
  }
}
