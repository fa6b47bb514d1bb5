/*
 * Serializable description of one task and its reward, used for the pending and expired lists of
 * the progress response; progress and rewardDropsAt default to null.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeTaskResponse(
    val id: String,
    val kind: String,
    val title: String,
    val reward: BridgeRewardPointsResponse,
    val hasProgress: Boolean,
    val progress: BridgeTaskProgressResponse? = null,
    val rewardDropsAt: String? = null,
)
