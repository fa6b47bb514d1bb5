/*
 * Confirms that the app has gone to the background once a short delay has passed, then reports it.
 * The check and the tracker state changes run on the main thread through
 * ForegroundOrientationCoroutine. That call returns null while any activity is still tracked, and
 * in that case nothing is reported. Otherwise onBackground gets the orientation, a failure in it
 * is logged rather than rethrown, and backgroundTransitionJob is cleared at the end.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.error
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class BackgroundTransitionCoroutine(
    private val tracker: AppLifecycleTracker,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // delay is cancellable, so cancelling this job during the 700 ms wait skips the check and
        // the callback.
        delay(700L)
        val pendingJob = scope.coroutineContext[Job]
        val orientation =
            withContext(Dispatchers.Main) {
                ForegroundOrientationCoroutine(tracker, pendingJob).invoke()
            } ?: return
        tracker.logger.debug("Gartelor.Lifecycle", "App moved to background (orientation=$orientation)")
        runCatching { tracker.onBackground(orientation) }
            .onFailure { error -> tracker.logger.error("Gartelor.Lifecycle", "Error in onBackground callback: $error") }
        tracker.backgroundTransitionJob = null
    }
}
