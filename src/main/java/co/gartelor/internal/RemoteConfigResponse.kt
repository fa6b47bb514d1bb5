/*
 * Holds the remote configuration payload and the compatibility-check map it can carry.
 */
package co.gartelor.internal

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty JSON object decodes to system_browser linking, default
 * nested configs, and null lists, interval and check. Five fields use named serializers instead of
 * the generated ones.
 */
@Serializable
internal data class RemoteConfigResponse(
    val linkingStrategy: String = "system_browser",
    @Serializable(with = OpportunisticIdCollectionSerializer::class)
    val opportunisticIdCollection: OpportunisticIdCollection = OpportunisticIdCollection(),
    @Serializable(with = AlIDConfigSerializer::class)
    val alid: AlIDConfig = AlIDConfig(),
    @Serializable(with = StringListSerializer::class)
    val disabledFeatures: List<String>? = null,
    @Serializable(with = LenientPollingIntervalSerializer::class)
    val pollingIntervalSeconds: Int? = null,
    @Serializable(with = LenientCompatibilityCheckSerializer::class)
    val compatibilityCheck: CompatibilityCheck? = null,
)

/** The remote compatibility check: SDK names to the class names whose presence is reported. */
internal data class CompatibilityCheck(val android: Map<String, String>?)
