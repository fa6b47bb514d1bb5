/*
 * Holds an id plus balance and change values, each a RewardPointsWire.
 */
package co.gartelor.internal

internal data class BalanceChangedWire(
    val id: String,
    val balance: RewardPointsWire,
    val change: RewardPointsWire,
)
