package co.gartelor.internal

import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.debug
import kotlinx.coroutines.launch

internal suspend fun SdkCore.stopLifecycle(reason: String) {
    // Once the SDK is disabled nothing is stopped or sent here.
    if (status.status is GartelorStatus.Disabled) {
        logger.debug("Gartelor.Lifecycle", "Stopped skipped - SDK disabled")
        return
    }
    // Polling and periodic sending stop before the change is tracked. The flush is launched in
    // scope, so this returns without waiting for it.
    sessionManager.stopPolling()
    eventTracker.stopPeriodicSending()
    trackSessionChange("stopped", reason)

    scope.launch(block = FlushOnTerminate(this))
}
