package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

/**
 * A progress value measured against a target, both longs.
 */
@Serializable
internal data class BridgeTaskProgressResponse(
    val value: Long,
    val target: Long,
)
