/*
 * Tears down the tracker's lifecycle monitoring: it unregisters the activity and component
 * callbacks, cancels its jobs, then resets its activity set and flags. It returns at once unless
 * callbacks are registered, and that flag is cleared last.
 */
package co.gartelor.internal

import android.app.Application
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withTimeoutOrNull

internal class SessionShutdownTask(private val session: AppLifecycleTracker) {

    suspend fun run() {
        if (!session.callbacksRegistered) return
        val app = session.context.applicationContext
        if (app is Application) {
            app.unregisterActivityLifecycleCallbacks(session)
        }
        session.context.applicationContext.unregisterComponentCallbacks(session.orientationTracker)
        session.backgroundJob?.cancel()
        session.backgroundJob = null
        // Each join waits at most three seconds, so a slow job delays shutdown by no more than
        // that.
        withTimeoutOrNull(3000L) { session.backgroundTransitionJob?.cancelAndJoin() }
        session.backgroundTransitionJob = null
        withTimeoutOrNull(3000L) { session.orientationJob?.cancelAndJoin() }
        session.orientationJob = null
        session.activities = emptySet()
        session.taskRemoved = false
        session.foregrounded = false
        session.callbacksRegistered = false
    }
}
