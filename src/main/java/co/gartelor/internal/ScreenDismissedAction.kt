package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorScreen

/**
 * Deferred callback that reports this screen's dismissal, with its result, to Gartelor.
 */
internal class ScreenDismissedAction(
    private val screen: GartelorScreen,
    private val result: GartelorInAppScreenResult
) : () -> Unit {
    override fun invoke() {
        Gartelor.onScreenDismissed(screen, result)
    }
}
