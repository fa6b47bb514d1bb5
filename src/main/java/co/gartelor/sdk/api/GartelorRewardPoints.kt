package co.gartelor.sdk.api

/** Point balance as coins alongside its value in money. */
data class GartelorRewardPoints(
    val coins: Long,
    /** The balance expressed in the player's currency. */
    val inPlayerCurrency: GartelorMoney,
    /** The balance expressed in USD. */
    val inUsd: GartelorMoney
)
