/*
 * Serializable money value whose amount is kept as a string beside its currency.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeMoneyResponse(
    val amount: String,
    val currency: String
)
