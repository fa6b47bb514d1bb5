/*
 * Counts started activities to decide when the app enters or leaves the foreground, and runs the
 * supplied suspend callbacks on scope. A start cancels any pending background job and fires
 * onForeground once, until the foreground flag is reset. The last stop schedules a delayed
 * background transition instead of reporting at once. When the final activity finishes outside a
 * configuration change, pending work is cancelled and onTaskRemoved runs. Jobs sit in volatile
 * fields so each new callback can cancel or await the one before it.
 */
package co.gartelor.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.debug
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/**
 * Tracks the started activities through the activity lifecycle callbacks and
 * drives the SDK's foreground/background transitions.
 */
internal class AppLifecycleTracker(
    val context: Context,
    val scope: CoroutineScope,
    /** Runs when the app comes to the foreground, with the orientation. */
    val onForeground: suspend (String) -> Unit,
    /** Runs when the app has gone to the background, with the orientation. */
    val onBackground: suspend (String) -> Unit,
    /** Runs when the last Activity finishes and the task ends, with the orientation. */
    val onTaskRemoved: suspend (String) -> Unit,
    /** Runs when the orientation changes. */
    val onOrientationChanged: suspend (String) -> Unit,
    val logger: GartelorLogger,
) : Application.ActivityLifecycleCallbacks {

    /**
     * Coroutine running onForeground; cancelled and cleared when the task is removed.
     */
    @Volatile
    var foregroundJob: Job? = null

    /**
     * Pending background transition from the last stop; a new start or task removal cancels it.
     */
    @Volatile
    var backgroundJob: Job? = null

    /**
     * enterForeground cancels and joins whatever job this holds before onForeground, so the two
     * never overlap.
     */
    @Volatile
    var backgroundTransitionJob: Job? = null

    /**
     * Also holds the onTaskRemoved coroutine, so later work waits for it to end first.
     */
    @Volatile
    var orientationJob: Job? = null

    /** Set once the lifecycle and configuration callbacks are registered. */
    @Volatile
    var callbacksRegistered = false

    /**
     * Set when the task ends so onTaskRemoved fires once; the next activity start clears it.
     */
    @Volatile
    var taskRemoved = false

    @Volatile
    var backgrounded = false

    /**
     * Stops enterForeground from firing again while already foreground; task removal resets it.
     */
    @Volatile
    var foregrounded = false

    /**
     * Read once at construction; any orientation other than landscape, including undefined, maps
     * to portrait.
     */
    @Volatile
    var orientation: String =
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

    /**
     * Immutable set replaced whole on each change; starting an already present activity leaves it
     * unchanged.
     */
    @Volatile
    var activities = setOf<Activity>()

    val orientationTracker = OrientationListener(this)

    /**
     * Reads the orientation fresh, not from the field. Old jobs are captured before launch, so the
     * coroutine awaits the jobs present now.
     */
    fun enterForeground() {
        if (foregrounded) {
            return
        }
        foregrounded = true

        val orientation = context.resources.configuration.orientation
        val orientationString = if (orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
        logger.debug("Gartelor.Lifecycle", "App moved to foreground (orientation=$orientationString)")

        val previousBackgroundJob = backgroundTransitionJob
        val previousOrientationJob = orientationJob

        foregroundJob = scope.launch {
            previousBackgroundJob?.cancelAndJoin()
            previousOrientationJob?.cancelAndJoin()
            onForeground(orientationString)
        }
    }

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityPreStarted(activity: Activity) = Unit

    /**
     * Cancelling backgroundJob here turns a quick stop then start into no background event.
     */
    override fun onActivityStarted(activity: Activity) {
        activities = activities + activity
        taskRemoved = false
        backgroundJob?.cancel()
        backgroundJob = null
        enterForeground()
    }

    override fun onActivityPostStarted(activity: Activity) = Unit

    override fun onActivityPreResumed(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPostResumed(activity: Activity) = Unit

    override fun onActivityPrePaused(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityPostPaused(activity: Activity) = Unit

    override fun onActivityPreStopped(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) {
        activities = activities - activity
        // While another activity is still started, no transition is scheduled.
        if (activities.isNotEmpty()) {
            return
        }
        // The background transition waits 700 ms, so a quick stop and start does not count.
        backgroundJob = scope.launch { BackgroundTransitionCoroutine(this@AppLifecycleTracker)(this) }
    }

    override fun onActivityPostStopped(activity: Activity) = Unit

    override fun onActivityPreSaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityPostSaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityPreDestroyed(activity: Activity) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        activities = activities - activity
        // Only the last finishing activity outside of a configuration change ends the task
        if (!taskRemoved && activity.isFinishing && !activity.isChangingConfigurations && activities.isEmpty()) {
            // Resetting foregrounded lets the next start fire onForeground again.
            taskRemoved = true
            backgroundJob?.cancel()
            backgroundJob = null
            foregrounded = false
            foregroundJob?.cancel()
            foregroundJob = null
            val orientation = context.resources.configuration.orientation
            val orientationString = if (orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
            val previousOrientationJob = orientationJob
            // The previous orientation job is cancelled and awaited first, so the two never run at
            // once.
            orientationJob = scope.launch {
                previousOrientationJob?.cancelAndJoin()
                onTaskRemoved(orientationString)
            }
        }
    }

    override fun onActivityPostDestroyed(activity: Activity) = Unit
}
