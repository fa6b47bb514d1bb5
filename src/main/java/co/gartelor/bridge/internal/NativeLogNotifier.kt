/*
 * Encodes a BridgeLogPayload to JSON and delivers it to Unity as OnNativeLog, following the same
 * steps as the other notifiers. Because method is always OnNativeLog here, every guarded logger
 * call is skipped, so encode and delivery failures end silently without touching Gartelor.logger.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.error
import co.gartelor.sdk.bridge.GartelorBridge

internal object NativeLogNotifier : (BridgeLogPayload) -> Unit {
    fun deliverNativeLog(log: BridgeLogPayload) {
        // The check comes before encoding, so nothing is serialized during player teardown.
        if (GartelorBridge.playerTeardownInProgress) return
        val method = "OnNativeLog"
        runCatching { BridgeMapper.JSON.encodeToString(BridgeLogPayload.serializer(), log) }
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

    override fun invoke(log: BridgeLogPayload) {
        deliverNativeLog(log)
    }
}
