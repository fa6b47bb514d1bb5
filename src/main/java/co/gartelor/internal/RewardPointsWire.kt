/*
 * Holds a coin count with its value in player currency and in USD.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorMoney

internal data class RewardPointsWire(
    val coins: Long,
    val inPlayerCurrency: GartelorMoney,
    val inUsd: GartelorMoney,
)
