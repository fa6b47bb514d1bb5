/*
 * A model that wraps a single BalanceChangedWire value as a BaseModel subtype.
 */
package co.gartelor.internal

internal data class BalanceChanged(
    val value: BalanceChangedWire
) : BaseModel()
