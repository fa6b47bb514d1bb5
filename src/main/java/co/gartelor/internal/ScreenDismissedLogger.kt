package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.info

/**
 * Logs a WebView screen dismissal together with its result.
 */
internal object ScreenDismissedLogger {
    /**
     * Writes one info line tagged "Gartelor.WebView", for example "Screen dismissed: <screen>
     * (<result>)".
     */
    fun logDismissal(
        screen: GartelorScreen,
        result: GartelorInAppScreenResult,
    ) {
        Gartelor.logger.info("Gartelor.WebView", "Screen dismissed: $screen ($result)")
    }
}
