package co.gartelor.sdk.api

/**
 * A batch of in-game rewards granted to the current user.
 */
data class GartelorInGameRewardGrant(
    val id: String,
    val timestamp: String,
    val rewards: List<GartelorInGameReward>,
)
