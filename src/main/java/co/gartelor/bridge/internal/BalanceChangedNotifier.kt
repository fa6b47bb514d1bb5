/*
 * Turns an SDK balance change into a BridgeBalanceChangedResponse, encodes it as JSON with
 * BridgeMapper.JSON and hands it to GartelorBridge.deliverToUnity under the method name
 * OnBalanceChanged. Because the object is a function value, it can be passed wherever a
 * (GartelorBalanceChange) -> Unit callback is expected.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorBalanceChange
import co.gartelor.sdk.api.error
import co.gartelor.sdk.bridge.GartelorBridge

internal object BalanceChangedNotifier : (GartelorBalanceChange) -> Unit {
    fun deliverBalanceChanged(change: GartelorBalanceChange) {
        // Mapping runs before the teardown check and outside runCatching, so an exception from
        // BridgeMapper reaches the caller.
        val message = BridgeBalanceChangedResponse(
            id = change.id,
            balance = BridgeMapper.toBridgeRewardPoints(change.balance),
            change = BridgeMapper.toBridgeRewardPoints(change.change)
        )
        // While the player is being torn down, the change is dropped without encoding or logging.
        if (GartelorBridge.playerTeardownInProgress) return
        val method = "OnBalanceChanged"
        runCatching { BridgeMapper.JSON.encodeToString(BridgeBalanceChangedResponse.serializer(), message) }
            .onSuccess { payload ->
                runCatching { GartelorBridge.deliverToUnity(method, payload) }
                    .onFailure { e ->
                        // Failures of the native log channel are not logged again
                        if (method != "OnNativeLog") {
                            Gartelor.logger.error("Gartelor.Bridge", "Failed to deliver $method to Unity: $e")
                        }
                    }
            }
            .onFailure { e ->
                if (method != "OnNativeLog") {
                    Gartelor.logger.error("Gartelor.Bridge", "Failed to encode $method for Unity: $e")
                }
            }
    }

    override fun invoke(change: GartelorBalanceChange) {
        deliverBalanceChanged(change)
    }
}
