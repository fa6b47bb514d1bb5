/*
 * Serializable payload pairing an id with the new reward balance and the amount it changed by.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeBalanceChangedResponse(
    val id: String,
    val balance: BridgeRewardPointsResponse,
    val change: BridgeRewardPointsResponse
)
