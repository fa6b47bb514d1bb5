/*
 * Turns a linkedAt string into JSON and hands it to Unity as an OnLinkCompleted message, serving
 * as a (String) -> Unit callback. Nothing is encoded or sent while a player teardown is under way.
 * Encoding and delivery failures are logged and swallowed, not thrown.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.error
import co.gartelor.sdk.bridge.GartelorBridge

/**
 * Delivers the linking-completion event to Unity as an `OnLinkCompleted` message through
 * [GartelorBridge.deliverToUnity].
 */
internal object LinkCompletedNotifier : (String) -> Unit {
    override fun invoke(linkedAt: String) {
        notifyLinkCompleted(linkedAt)
    }

    // Encodes the link-completed response and delivers it to Unity unless player teardown is in progress.
    internal fun notifyLinkCompleted(linkedAt: String) {
        val response = BridgeLinkCompletedResponse(linkedAt = linkedAt)
        // The response object is built before this check, but once teardown has begun nothing is
        // encoded or sent.
        if (GartelorBridge.playerTeardownInProgress) return
        val json = BridgeMapper.JSON
        // A failed encode is logged and makes getOrNull yield null, so the elvis return skips
        // delivery.
        val encoded =
            runCatching {
                json.encodeToString(BridgeLinkCompletedResponse.serializer(), response)
            }.onFailure { error ->
                if ("OnLinkCompleted" != "OnNativeLog") {
                    Gartelor.logger.error(
                        tag = "Gartelor.Bridge",
                        message = "Failed to encode OnLinkCompleted for Unity: $error",
                    )
                }
            }.getOrNull() ?: return
        // Delivery exceptions are caught and logged, so the caller never sees them.
        runCatching { GartelorBridge.deliverToUnity("OnLinkCompleted", encoded) }
            .onFailure { error ->
                if ("OnLinkCompleted" != "OnNativeLog") {
                    Gartelor.logger.error(
                        tag = "Gartelor.Bridge",
                        message = "Failed to deliver OnLinkCompleted to Unity: $error",
                    )
                }
            }
    }
}
