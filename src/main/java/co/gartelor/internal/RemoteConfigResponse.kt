package co.gartelor.internal

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty JSON object decodes; nullable fields stay null when
 * absent.
 */
@Serializable
internal data class RemoteConfigResponse(
    val linkingStrategy: String = "system_browser",
    val opportunisticIdCollection: OpportunisticIdCollection = OpportunisticIdCollection(),
    val alid: AlIDConfig = AlIDConfig(),
    val disabledFeatures: List<String>? = null,
    val pollingIntervalSeconds: Int? = null,
    val compatibilityCheck: CompatibilityCheck? = null,
)
