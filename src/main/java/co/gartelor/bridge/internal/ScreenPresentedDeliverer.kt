/*
 * Forwards each presented GartelorScreen to Unity as an OnScreenPresented JSON message. The object
 * itself serves as the (GartelorScreen) -> Unit callback, and invoke simply calls
 * deliverScreenPresented, which encodes with BridgeMapper.JSON and then calls
 * GartelorBridge.deliverToUnity, logging rather than throwing on failure.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.error
import co.gartelor.sdk.bridge.GartelorBridge
import kotlinx.serialization.encodeToString

internal object ScreenPresentedDeliverer : (GartelorScreen) -> Unit {
    override fun invoke(screen: GartelorScreen) {
        deliverScreenPresented(screen)
    }

    fun deliverScreenPresented(screen: GartelorScreen) {
        // The message is built before the teardown check, so it is created even when nothing ends
        // up sent.
        val msg = BridgeScreenPresentedResponse(screen.value)
        // Nothing is delivered to Unity while the bridge is tearing down.
        if (GartelorBridge.playerTeardownInProgress) return
        // Encoding and delivery are caught separately so the log names the failing step; a failed
        // encode skips delivery entirely.
        runCatching { BridgeMapper.JSON.encodeToString(msg) }
            .onSuccess { json ->
                runCatching { GartelorBridge.deliverToUnity("OnScreenPresented", json) }
                    .onFailure { e ->
                        Gartelor.logger.error("Gartelor.Bridge", "Failed to deliver OnScreenPresented to Unity: $e")
                    }
            }
            .onFailure { e ->
                Gartelor.logger.error("Gartelor.Bridge", "Failed to encode OnScreenPresented for Unity: $e")
            }
    }
}
