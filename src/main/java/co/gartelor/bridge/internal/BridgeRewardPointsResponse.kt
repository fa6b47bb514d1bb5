/*
 * Reward amount given as a coin count plus its value in two currencies.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeRewardPointsResponse(
    val coins: Long,
    val inPlayerCurrency: BridgeMoneyResponse,
    val inUsd: BridgeMoneyResponse
)
