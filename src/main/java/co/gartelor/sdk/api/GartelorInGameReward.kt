package co.gartelor.sdk.api

/**
 * A single reward attached to an [GartelorInGameRewardGrant].
 */
data class GartelorInGameReward(
    val amount: Double,
    val code: String,
)
