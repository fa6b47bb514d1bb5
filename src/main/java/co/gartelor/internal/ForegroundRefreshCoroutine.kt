package co.gartelor.internal

import android.content.Context
import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.debug
import kotlinx.coroutines.launch

/**
 * Refreshes SDK state when the host app returns to the foreground.
 */
internal class ForegroundRefreshCoroutine(
    private val sdk: SdkCore,
    private val context: Context,
) {
    /**
     * @param trigger Source of the foreground event
     */
    suspend fun run(trigger: String) {
        // Guard: skip foreground refresh if SDK is disabled
        if (sdk.status.status is GartelorStatus.Disabled) {
            // Returns before opt-out is persisted or any session, sending or sync work begins.
            sdk.logger.debug("Gartelor.Lifecycle", "Foreground refresh skipped - SDK is disabled")
            return
        }

        sdk.optOutStore.persistOptOut(context)

        // Init is launched without waiting, so the status checks below may see state from before
        // it completes.
        sdk.scope.launch(block = linkingInitLambda(sdk))

        // Start the session only when linked and a token is available
        if (sdk.status.status is GartelorStatus.Linked && sdk.messagePoller.hasToken()) {
            sdk.messagePoller.startSession()
        }
        sdk.eventDispatcher.startPeriodicSending()
        sdk.trackSessionChange("foreground", trigger)

        // Skip syncStatus while an in-app screen is shown or initialization is in progress
        if (sdk.activeScreen.currentScreen == null && !sdk.transitioning.get()) {
            // Clearing the flag atomically means only one foreground pass handles the return from
            // the linking screen.
            if (sdk.screenOpen.compareAndSet(true, false)) {
                sdk.onLinkingReturned()
            } else {
                sdk.resolveStatus(false, true, false)
            }
        } else {
            // When a screen is active, the reason reports that even if initialization is also
            // running.
            val reason = if (sdk.activeScreen.currentScreen != null) "in-app screen" else "initialization"
            sdk.logger.debug(
                "Gartelor.Lifecycle",
                "Foreground refresh skipped - $reason in progress",
            )
        }
    }
}
