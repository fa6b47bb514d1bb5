package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

/**
 * The OnInGameRewardGrantRequested message: the grant and its rewards in order.
 */
@Serializable
internal data class BridgeInGameRewardGrant(
    val id: String,
    val timestamp: String,
    val rewards: List<BridgeInGameReward>,
)
