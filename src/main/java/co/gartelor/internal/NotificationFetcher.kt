package co.gartelor.internal

import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.info

/**
 * Handles notification fetch requests from the WebView.
 *
 * If the SDK is `Linked`, delegates to [SessionManager.suspendPolling];
 * otherwise the request is logged and ignored.
 */
internal class NotificationFetcher(
    private val owner: SdkCore,
) {
    suspend fun fetch() {
        val status = owner.status.status
        when {
            // Disabled returns silently. Every other non-Linked status is logged before being
            // ignored.
            status is GartelorStatus.Disabled -> return
            status !is GartelorStatus.Linked -> {
                owner.logger.info(TAG, "Page requested a notification fetch while not Linked - ignored")
                return
            }
        }
        // Only a Linked status gets this far.
        owner.sessionManager.suspendPolling()
    }

    private companion object {
        const val TAG = "Gartelor.WebView"
    }
}
