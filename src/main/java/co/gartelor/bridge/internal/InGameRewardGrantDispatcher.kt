/*
 * Turns an SDK in-game reward grant into a bridge DTO, encodes it to JSON and sends it to Unity as
 * OnInGameRewardGrantRequested. The object itself serves as the callback, and invoke only
 * delegates to deliverInGameRewardGrant.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorInGameRewardGrant
import co.gartelor.sdk.api.error
import co.gartelor.sdk.bridge.GartelorBridge
import kotlinx.serialization.encodeToString

internal object InGameRewardGrantDispatcher : (GartelorInGameRewardGrant) -> Unit {
    override fun invoke(grant: GartelorInGameRewardGrant) {
        deliverInGameRewardGrant(grant)
    }

    internal fun deliverInGameRewardGrant(grant: GartelorInGameRewardGrant) {
        val grantDto = BridgeInGameRewardGrant(
            id = grant.id,
            timestamp = grant.timestamp,
            rewards = grant.rewards.map { reward ->
                BridgeInGameReward(amount = reward.amount, code = reward.code)
            }
        )
        // While the player is being torn down, the grant is dropped silently: nothing is encoded,
        // sent or logged.
        if (!GartelorBridge.playerTeardownInProgress) {
            // Encoding and delivery each run inside runCatching, so a failure in either is logged
            // instead of thrown, but building the DTO above is not guarded.
            runCatching { BridgeMapper.JSON.encodeToString(grantDto) }
                .onSuccess { json ->
                    runCatching { GartelorBridge.deliverToUnity("OnInGameRewardGrantRequested", json) }
                        .onFailure {
                            Gartelor.logger.error("Gartelor.Bridge", "Failed to deliver OnInGameRewardGrantRequested to Unity: $it")
                        }
                }
                .onFailure {
                    Gartelor.logger.error("Gartelor.Bridge", "Failed to encode OnInGameRewardGrantRequested for Unity: $it")
                }
        }
    }
}
