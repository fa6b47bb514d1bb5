package io.cloudx.sdk.internal.connectioninfo

/**
 * Typed snapshot of network facts read from the platform. Each field is null
 * when its platform read fails or is unavailable; see [putInto] for how the
 * snapshot is written out.
 */
data class NetworkFactsSnapshot(
    val rawConnectionType: String?,
    val networkAvailable: Boolean?,
    val networkBlocked: Boolean?,
    val dataSaver: Boolean?,
    val metered: Boolean?,
)
