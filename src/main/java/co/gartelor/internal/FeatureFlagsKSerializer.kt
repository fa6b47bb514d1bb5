package co.gartelor.internal

import kotlinx.serialization.KSerializer

/** [FeatureFlagsSerializer] (a Java class) typed for the @Serializable models that hold flags. */
@Suppress("UNCHECKED_CAST")
internal object FeatureFlagsKSerializer :
    KSerializer<FeatureFlags> by (FeatureFlagsSerializer.instance as KSerializer<FeatureFlags>)
