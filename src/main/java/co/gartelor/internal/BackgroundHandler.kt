package co.gartelor.internal

import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.debug
import kotlinx.coroutines.launch

/**
 * Handles the app moving to the background.
 *
 * Stops polling and periodic sending, records the session change, then
 * launches a final flush task.
 */
internal class BackgroundHandler(
    private val owner: SdkCore,
) {
    suspend fun handle(trigger: String) {
        // A disabled SDK skips everything, including the final flush.
        if (owner.status.status is GartelorStatus.Disabled) {
            owner.logger.debug(TAG, "Background skipped - SDK disabled")
            return
        }

        owner.sessionManager.stopPolling()
        owner.eventTracker.stopPeriodicSending()
        owner.trackSessionChange("background", trigger)
        // The flush is launched rather than awaited, so handle returns as soon as polling and
        // sending are stopped.
        owner.scope.launch { owner.flushTask.run("background") }
    }

    private companion object {
        const val TAG = "Gartelor.Lifecycle"
    }
}
