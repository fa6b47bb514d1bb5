package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

/**
 * Only username may be absent.
 */
@Serializable
internal data class BridgeProgressResponse(
    val id: String,
    val timestamp: String,
    val username: String? = null,
    val balance: BridgeRewardPointsResponse,
    val earned: BridgeRewardPointsResponse,
    val pending: List<BridgeTaskResponse>,
    val completed: List<BridgeCompletedTaskResponse>,
    val expired: List<BridgeTaskResponse>,
)
