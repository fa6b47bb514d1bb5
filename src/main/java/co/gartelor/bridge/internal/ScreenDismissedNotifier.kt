/*
 * Maps a dismissed screen and its result to a BridgeScreenDismissedResponse and sends it to Unity
 * as an OnScreenDismissed JSON message. invoke builds the payload and then calls
 * notifyScreenDismissed. notifyScreenDismissed checks the teardown flag, then encodes and delivers
 * the payload. Encoding and delivery failures are logged, not thrown.
 */
package co.gartelor.bridge.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.error
import co.gartelor.sdk.bridge.GartelorBridge

/**
 * Delivers the screen dismissal result to Unity as an `OnScreenDismissed` message through
 * [GartelorBridge.deliverToUnity].
 */
internal object ScreenDismissedNotifier : (GartelorScreen, GartelorInAppScreenResult) -> Unit {
    override fun invoke(screen: GartelorScreen, result: GartelorInAppScreenResult) {
        // This when has no else branch, so it must cover every result kind; a new result type
        // needs a new branch here.
        val payload =
            when (result) {
                is GartelorInAppScreenResult.Completed -> {
                    // Only the Failed branch sets error. Completed and Cancelled keep the
                    // constructor default.
                    BridgeScreenDismissedResponse(
                        screen = screen.value,
                        result = "completed",
                    )
                }
                is GartelorInAppScreenResult.Cancelled -> {
                    BridgeScreenDismissedResponse(
                        screen = screen.value,
                        result = "cancelled",
                    )
                }
                is GartelorInAppScreenResult.Failed -> {
                    // The error code depends on which screen failed. For example, a failed OFFER
                    // screen yields code offerFailed, with the result's reason as the message.
                    // This when also has no else, so it must list every GartelorScreen value.
                    val failedKey =
                        when (screen) {
                            GartelorScreen.LINKING -> "linkingFailed"
                            GartelorScreen.REWARD_HUB -> "rewardHubFailed"
                            GartelorScreen.OFFER -> "offerFailed"
                        }
                    BridgeScreenDismissedResponse(
                        screen = screen.value,
                        result = "failed",
                        error =
                            BridgeErrorResponse(
                                code = failedKey,
                                message = result.reason,
                            ),
                    )
                }
            }
        notifyScreenDismissed(payload)
    }

    // Encodes the payload and delivers it to Unity unless player teardown is in progress.
    internal fun notifyScreenDismissed(payload: BridgeScreenDismissedResponse) {
        // The flag is checked before encoding, so during teardown no JSON is built and nothing
        // reaches Unity.
        if (GartelorBridge.playerTeardownInProgress) return

        val json = BridgeMapper.JSON
        // An encode failure is logged and becomes null, and the elvis return then stops before
        // delivery.
        val encoded =
            runCatching {
                json.encodeToString(BridgeScreenDismissedResponse.serializer(), payload)
            }.onFailure { error ->
                if ("OnScreenDismissed" != "OnNativeLog") {
                    Gartelor.logger.error(
                        tag = "Gartelor.Bridge",
                        message = "Failed to encode OnScreenDismissed for Unity: $error",
                    )
                }
            }.getOrNull() ?: return

        // Exceptions from delivery are caught and logged, so they do not propagate to whoever
        // reported the dismissal.
        runCatching { GartelorBridge.deliverToUnity("OnScreenDismissed", encoded) }
            .onFailure { error ->
                if ("OnScreenDismissed" != "OnNativeLog") {
                    Gartelor.logger.error(
                        tag = "Gartelor.Bridge",
                        message = "Failed to deliver OnScreenDismissed to Unity: $error",
                    )
                }
            }
    }
}
