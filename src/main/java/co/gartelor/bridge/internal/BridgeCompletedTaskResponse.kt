/*
 * Serializable shape of one completed task, its completion time string and the reward actually
 * granted.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeCompletedTaskResponse(
    val task: BridgeTaskResponse,
    val completedAt: String,
    val actualReward: BridgeRewardPointsResponse
)
