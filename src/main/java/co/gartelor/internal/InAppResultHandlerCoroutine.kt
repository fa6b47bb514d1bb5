/*
 * Handles the outcome of the linking screen. A non-null result is shown in a separate coroutine on
 * the core's scope, so this call does not wait for it to be presented. The dismissal is reported
 * in every case, and a null result is then passed on as Cancelled.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorScreen
import kotlinx.coroutines.launch

internal class InAppResultHandlerCoroutine(private val handler: SdkCore) {
    suspend operator fun invoke(result: GartelorInAppScreenResult?) {
        if (result != null) {
            // Launching here lets the dismissal report below run without waiting for
            // presentLinkResult to finish.
            handler.scope.launch { presentLinkResult(handler, result) }
        }
        handler.onScreenDismissed(GartelorScreen.LINKING, result)
        if (result == null) {
            val delays = SdkCore.retryDelays
            handler.handleLinkResult(GartelorInAppScreenResult.Cancelled)
        }
    }
}
