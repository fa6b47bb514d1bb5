package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.info

/**
 * Logs that a screen was presented.
 */
internal object ScreenPresentedLogger : (GartelorScreen) -> Unit {
    override fun invoke(screen: GartelorScreen) {
        logScreenPresented(screen)
    }

    private fun logScreenPresented(screen: GartelorScreen) {
        // Logs at info level under the Gartelor.WebView tag and has no other effect.
        Gartelor.logger.info("Gartelor.WebView", "Screen presented: $screen")
    }
}
