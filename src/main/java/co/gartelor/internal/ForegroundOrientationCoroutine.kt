/*
 * Returns null and changes nothing while the tracker still lists any activity. Otherwise it marks
 * the app as backgrounded: it clears backgroundJob, records the pending job as
 * backgroundTransitionJob, clears the foreground flag, and cancels and drops foregroundJob. It
 * then returns the current orientation. It touches shared tracker state and is called on the main
 * thread.
 */
package co.gartelor.internal

import android.content.res.Configuration
import kotlinx.coroutines.Job

internal class ForegroundOrientationCoroutine(
    private val tracker: AppLifecycleTracker,
    private val pendingJob: Job?,
) {
    operator fun invoke(): String? {
        if (!tracker.activities.isEmpty()) return null
        tracker.backgroundJob = null
        tracker.backgroundTransitionJob = pendingJob
        tracker.foregrounded = false
        tracker.foregroundJob?.cancel()
        tracker.foregroundJob = null
        val config = tracker.context.resources.configuration
        // Every orientation other than landscape, including undefined, is reported as "portrait".
        return if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            "landscape"
        } else {
            "portrait"
        }
    }
}
