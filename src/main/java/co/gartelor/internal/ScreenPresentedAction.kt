package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorScreen

/**
 * Deferred callback that reports a presented screen to Gartelor.
 */
internal class ScreenPresentedAction(
    private val screen: GartelorScreen,
) : () -> Unit {
    override fun invoke() {
        Gartelor.onScreenPresented(screen)
    }
}
