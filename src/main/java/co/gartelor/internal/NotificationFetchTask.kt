/*
 * Handles a page's notification-fetch request according to SDK status. When Linked it calls
 * sessionManager.suspendPolling, when Disabled it does nothing, and for any other status it logs
 * the request and ignores it.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.info

internal class NotificationFetchTask(
    private val owner: SdkCore,
) {
    suspend operator fun invoke() {
        when (owner.status.status) {
            is GartelorStatus.Disabled -> Unit
            is GartelorStatus.Linked -> owner.sessionManager.suspendPolling()
            else -> owner.logger.info("Gartelor.WebView",
                "Page requested a notification fetch while not Linked - ignored"
            )
        }
    }
}
