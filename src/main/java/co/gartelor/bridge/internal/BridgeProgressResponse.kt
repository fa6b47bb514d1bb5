package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

/**
 * pending is a list of task groups, not a flat task list. Only username may be absent.
 */
@Serializable
internal data class BridgeProgressResponse(
    val id: String,
    val timestamp: String,
    val username: String? = null,
    val balance: BridgeRewardPointsResponse,
    val earned: BridgeRewardPointsResponse,
    val pending: List<List<BridgeTaskResponse>>,
    val completed: List<BridgeNotification>,
    val expired: List<BridgeTaskResponse>,
)
