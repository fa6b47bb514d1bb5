package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

/**
 * One reward of a grant: the amount of the in-game item with this code.
 */
@Serializable
internal data class BridgeInGameReward(
    val amount: Double,
    val code: String,
)
