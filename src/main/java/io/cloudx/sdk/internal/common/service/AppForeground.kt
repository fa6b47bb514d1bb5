/*
 * Tracks whether the app process is in the foreground and reports ON_START and ON_STOP events to
 * listeners. It prefers the process-wide lifecycle owner and falls back to activity lifecycle
 * callbacks until that owner leaves INITIALIZED. The singleton forwards every public call to a
 * replaceable Engine, which receives the owner lifecycle, process importance, main thread and
 * callback registration as lambdas so tests can substitute them. Engine.install should run first:
 * it registers the callbacks, subscribes to the owner and seeds the fallback state from process
 * importance. After that, the first owner event hands emission over from the activity counter to
 * the owner, with a delayed reconcile covering the gap between them.
 */
package io.cloudx.sdk.internal.common.service

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.cloudx.sdk.internal.CXLogger
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

internal object AppForeground {

    private val logger = CXLogger.forComponent("AppForeground")

    /**
     * Volatile so that a replacement from setEngineForTest or resetForTest is seen on every
     * thread; a new engine starts uninstalled with no observers, so install has to run again on
     * it.
     */
    @Volatile
    private var engine: Engine = createDefaultEngine()

    private fun createDefaultEngine(): Engine {
        val mainThread = AndroidMainThread()
        // The importance lambda reads processImportanceProvider on each call, so a provider
        // swapped in later still takes effect for this engine.
        return Engine(
            ownerLifecycle = { ProcessLifecycleOwner.get().lifecycle },
            processImportance = { processImportanceProvider() },
            mainThread = mainThread,
            registerActivityCallbacks = { app, callbacks -> app.registerActivityLifecycleCallbacks(callbacks) },
            unregisterActivityCallbacks = { app, callbacks -> app.unregisterActivityLifecycleCallbacks(callbacks) }
        )
    }

    internal fun setEngineForTest(testEngine: Engine) {
        engine = testEngine
    }

    internal fun resetForTest() {
        // The provider is restored before the engine is rebuilt, so the new engine never captures
        // a test provider.
        processImportanceProvider = {
            val processInfo = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(processInfo)
            processInfo.importance
        }
        engine = createDefaultEngine()
    }

    fun install(context: Context) {
        engine.install(context)
    }

    fun isStarted(): Boolean = engine.isStarted()

    fun getEvents(): Flow<Lifecycle.Event> = engine.getEvents()

    fun addObserver(observer: LifecycleEventObserver) {
        engine.addObserver(observer)
    }

    fun removeObserver(observer: LifecycleEventObserver) {
        engine.removeObserver(observer)
    }

    /**
     * Lets tests run posted and delayed work synchronously instead of going through the Android
     * main looper.
     */
    interface MainThread {
        fun isCurrent(): Boolean
        fun post(block: () -> Unit)
        fun postDelayed(delayMs: Long, runnable: Runnable)
        fun removeCallbacks(runnable: Runnable)
    }

    /**
     * debounceMs is the delay before the first fallback stop check and before the handoff
     * reconcile.
     */
    class Engine(
        private val ownerLifecycle: () -> Lifecycle,
        private val processImportance: () -> Int,
        private val mainThread: MainThread,
        private val registerActivityCallbacks: (Application, Application.ActivityLifecycleCallbacks) -> Unit,
        private val unregisterActivityCallbacks: (Application, Application.ActivityLifecycleCallbacks) -> Unit,
        private val debounceMs: Long = 700L
    ) {
        /**
         * Makes install a one-time operation per engine.
         */
        private val installed = AtomicBoolean(false)
        /**
         * Set only after the posted install block finishes; until then isStarted asks process
         * importance directly instead of trusting trackerStarted.
         */
        private val seeded = AtomicBoolean(false)
        /**
         * Once true, the activity callbacks and the stop checks stop acting, and the owner becomes
         * the source of events.
         */
        private val ownerAttached = AtomicBoolean(false)
        /**
         * Guarantees a single subscription to the owner lifecycle; it is reset when subscribing
         * fails, so a later call can retry.
         */
        private val observingOwner = AtomicBoolean(false)
        @Volatile
        private var trackerStarted = false
        @Volatile
        private var pendingStopRunnable: Runnable? = null
        @Volatile
        private var lastEmittedEvent: Lifecycle.Event? = null
        @Volatile
        private var configChangeInProgress = false
        private val startedActivitiesLock = Any()
        /**
         * Weak keys keep stopped or destroyed activities from being held here; every access goes
         * through startedActivitiesLock because WeakHashMap is not thread-safe.
         */
        private val startedActivities = java.util.Collections.newSetFromMap(
            WeakHashMap<Activity, Boolean>()
        )

        private enum class ObserverTarget {
            OWNER,
            TRACKER
        }

        /**
         * Records where each observer was registered so removeObserver can detach it from the
         * right place.
         */
        private val observerTargets = ConcurrentHashMap<LifecycleEventObserver, ObserverTarget>()

        /**
         * Copy-on-write set, so notifyObservers can iterate while observers are added or removed.
         */
        private val observers = CopyOnWriteArraySet<LifecycleEventObserver>()

        // Fallback tracking through activity callbacks while the process owner is not attached yet.
        val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

            override fun onActivityStarted(activity: Activity) {
                if (ownerAttached.get()) return

                // Returning to an activity within the debounce window cancels the pending stop
                // check, so a quick switch emits no ON_STOP.
                cancelPendingStop()

                if (configChangeInProgress) {
                    configChangeInProgress = false
                }

                synchronized(startedActivitiesLock) {
                    startedActivities.add(activity)
                }

                // Only the first started activity emits ON_START; later starts just add to the
                // set.
                if (!trackerStarted) {
                    trackerStarted = true
                    lastEmittedEvent = Lifecycle.Event.ON_START
                    notifyObservers(Lifecycle.Event.ON_START)
                }
            }

            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivityStopped(activity: Activity) {
                if (ownerAttached.get()) return

                // During a configuration change the activity is removed, and a stop check runs
                // only if the set is now empty; the recreated activity's start normally cancels it
                // before the debounce ends.
                if (activity.isChangingConfigurations) {
                    val noStartedActivities = synchronized(startedActivitiesLock) {
                        startedActivities.remove(activity)
                        startedActivities.isEmpty()
                    }
                    configChangeInProgress = true

                    if (noStartedActivities && trackerStarted) {
                        cancelPendingStop()
                        scheduleStopCheck()
                    }
                    return
                }

                val wasTracked = synchronized(startedActivitiesLock) {
                    startedActivities.remove(activity)
                }
                val noStartedActivities = synchronized(startedActivitiesLock) {
                    startedActivities.isEmpty()
                }

                // Also schedules when the stopped activity was never tracked but nothing remains
                // started, for example an activity that started before install.
                if ((wasTracked || noStartedActivities) && trackerStarted) {
                    cancelPendingStop()
                    scheduleStopCheck()
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
        }

        fun install(context: Context) {
            // Work is posted to the main thread, which AndroidMainThread runs inline when already
            // on it.
            if (!installed.compareAndSet(false, true)) return

            mainThread.post {
                val application =
                    context.applicationContext as? Application ?: context as? Application

                // When the context yields no Application, no callbacks are registered and only the
                // owner path can report events.
                application?.let { registerActivityCallbacks(it, activityCallbacks) }

                observeOwnerIfNeeded()

                val owner = runCatching { ownerLifecycle() }.getOrNull()
                if (owner != null && owner.currentState != Lifecycle.State.INITIALIZED) {
                    ownerAttached.set(true)
                } else {
                    // Seed the tracker state from the current process importance.
                    val importance = runCatching { processImportance() }.getOrElse {
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE
                    }
                    trackerStarted =
                        importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                                importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                    // Seeding records ON_START without notifying anyone, then schedules a stop
                    // check to catch a process that is visible now but has no started activity.
                    if (trackerStarted) {
                        lastEmittedEvent = Lifecycle.Event.ON_START
                        scheduleStopCheck()
                    }
                }
                seeded.set(true)
            }
        }

        private fun observeOwnerIfNeeded() {
            if (!observingOwner.compareAndSet(false, true)) return

            runCatching {
                val lifecycle = ownerLifecycle()
                if (lifecycle.currentState != Lifecycle.State.INITIALIZED) {
                    ownerAttached.set(true)
                }
                // Every owner event, not just start and stop, is routed through onOwnerEvent.
                lifecycle.addObserver(LifecycleEventObserver { _, event ->
                    onOwnerEvent(event)
                })
            }.onFailure {
                observingOwner.set(false)
            }
        }

        private fun onOwnerEvent(event: Lifecycle.Event) {
            // The first owner event cancels any fallback stop check. If it is not ON_START while
            // the fallback last reported ON_START, a reconcile is scheduled. Example: fallback
            // emitted ON_START, then the owner sends ON_CREATE, so a reconcile is posted; the
            // owner's ON_START then cancels it and is itself suppressed as a duplicate.
            val wasAttached = ownerAttached.getAndSet(true)
            if (!wasAttached ||
                event == Lifecycle.Event.ON_START ||
                event == Lifecycle.Event.ON_STOP
            ) {
                cancelPendingStop()
            }
            if (!wasAttached && event != Lifecycle.Event.ON_START &&
                lastEmittedEvent == Lifecycle.Event.ON_START
            ) {
                scheduleHandoffReconcile()
            }

            // Only ON_START and ON_STOP reach tracker observers; only ON_START is deduplicated.
            if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_STOP) {
                if (event == Lifecycle.Event.ON_START &&
                    lastEmittedEvent == Lifecycle.Event.ON_START
                ) {
                    return
                }

                lastEmittedEvent = event
                notifyObservers(event)
            }
        }

        // Emits ON_STOP once no activity is started and the process is no longer foreground;
        // otherwise rechecks with growing delays for a limited time.
        private fun scheduleStopCheck(
            delayMsOverride: Long = debounceMs,
            recheckAttempt: Int = 0,
            recheckElapsedMs: Long = 0L
        ) {
            val runnable = Runnable {
                // Cleared first so cancelPendingStop does not try to remove a runnable that has
                // already run.
                pendingStopRunnable = null
                if (ownerAttached.get() || !trackerStarted) return@Runnable

                val noStartedActivities = synchronized(startedActivitiesLock) {
                    startedActivities.isEmpty()
                }

                // Importance is required as well as an empty set, so a process that is still
                // visible without a started activity keeps ON_START.
                val importance = runCatching { processImportance() }.getOrElse {
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE
                }
                val stillForeground =
                    importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                            importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE

                if (noStartedActivities && !stillForeground && trackerStarted) {
                    trackerStarted = false
                    lastEmittedEvent = Lifecycle.Event.ON_STOP
                    notifyObservers(Lifecycle.Event.ON_STOP)
                    return@Runnable
                }

                // Retries use 700, 1400 and 2800 ms, then 5000 ms each. recheckElapsedMs adds up
                // only these retry delays, so the last retry is posted when it reaches 59,900 and
                // the one at 64,900 posts nothing.
                if (noStartedActivities &&
                    trackerStarted &&
                    recheckElapsedMs < MAX_RECHECK_DURATION_MS
                ) {
                    val nextDelay = when (recheckAttempt) {
                        0 -> 700L
                        1 -> 1400L
                        2 -> 2800L
                        else -> 5000L
                    }

                    scheduleStopCheck(
                        delayMsOverride = nextDelay,
                        recheckAttempt = recheckAttempt + 1,
                        recheckElapsedMs = recheckElapsedMs + nextDelay
                    )
                }
            }

            pendingStopRunnable = runnable
            mainThread.postDelayed(delayMsOverride, runnable)
        }

        // After the owner takes over, emits ON_STOP if the owner is not started anymore.
        private fun scheduleHandoffReconcile() {
            // A failed owner read counts as not started, so the reconcile then emits ON_STOP.
            val runnable = Runnable {
                pendingStopRunnable = null
                val stillStartedByOwner = runCatching {
                    ownerLifecycle().currentState.isAtLeast(Lifecycle.State.STARTED)
                }.getOrDefault(false)
                if (!stillStartedByOwner && lastEmittedEvent == Lifecycle.Event.ON_START) {
                    lastEmittedEvent = Lifecycle.Event.ON_STOP
                    notifyObservers(Lifecycle.Event.ON_STOP)
                }
            }
            pendingStopRunnable = runnable
            mainThread.postDelayed(debounceMs, runnable)
        }

        private fun cancelPendingStop() {
            // Removes only the runnable stored last; any earlier runnable whose reference was
            // replaced stays queued.
            pendingStopRunnable?.let {
                mainThread.removeCallbacks(it)
                pendingStopRunnable = null
            }
        }

        fun isStarted(): Boolean {
            // Checked in order: a live owner state, then false once attached with no readable
            // state, then process importance before seeding completes, and finally the tracker
            // flag.
            val ownerState =
                runCatching { ownerLifecycle() }.getOrNull()
                    ?.currentState
            if (ownerState != null && ownerState != Lifecycle.State.INITIALIZED) {
                return ownerState.isAtLeast(Lifecycle.State.STARTED)
            }

            if (ownerAttached.get()) {
                return ownerState?.isAtLeast(Lifecycle.State.STARTED) ?: false
            }

            if (!installed.get() || !seeded.get()) {
                val importance = runCatching { processImportance() }.getOrElse {
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE
                }
                return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                        importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
            }

            return trackerStarted
        }

        fun addObserver(observer: LifecycleEventObserver) {
            val owner = runCatching { ownerLifecycle() }.getOrNull()
            // Observers added while the owner is active register directly with it and receive its
            // full event stream.
            if (owner != null && owner.currentState != Lifecycle.State.INITIALIZED) {
                ownerAttached.set(true)
                observerTargets[observer] = ObserverTarget.OWNER
                owner.addObserver(observer)
                return
            }

            // Observers added before that stay in the tracker set for good and receive only
            // relayed ON_START and ON_STOP events, even after the owner attaches.
            observeOwnerIfNeeded()
            observers.add(observer)
            observerTargets[observer] = ObserverTarget.TRACKER
        }

        fun removeObserver(observer: LifecycleEventObserver) {
            val target = observerTargets.remove(observer)

            fun removeFromOwner() {
                runCatching { ownerLifecycle().removeObserver(observer) }
            }

            when (target) {
                ObserverTarget.OWNER -> removeFromOwner()
                ObserverTarget.TRACKER -> observers.remove(observer)
                // An observer with no recorded target is removed from both places.
                null -> {
                    observers.remove(observer)
                    removeFromOwner()
                }
            }
        }

        internal fun notifyObservers(event: Lifecycle.Event) {
            // Falls back to a wrapper that reads ownerLifecycle when the process owner cannot be
            // obtained.
            val processOwner = runCatching { ProcessLifecycleOwner.get() }.getOrNull()
            val owner = processOwner ?: object : LifecycleOwner {
                override val lifecycle: Lifecycle
                    get() = ownerLifecycle()
            }

            observers.forEach { observer ->
                runCatching { observer.onStateChanged(owner, event) }
            }
        }

        fun getEvents(): Flow<Lifecycle.Event> {
            // Each collector gets its own observer, which is removed when collection ends.
            return callbackFlow {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_STOP) {
                        trySend(event)
                    }
                }
                addObserver(observer)
                awaitClose {
                    removeObserver(observer)
                }
            }.buffer().flowOn(Dispatchers.Main.immediate)
        }
    }

    class AndroidMainThread : MainThread {
        private val handler by lazy { Handler(Looper.getMainLooper()) }

        override fun isCurrent(): Boolean = runCatching {
            // When querying the Looper throws, the current thread is treated as the main thread.
            Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()
        }.getOrDefault(true)

        override fun post(block: () -> Unit) {
            if (isCurrent()) {
                block()
                return
            }

            // When posting throws, the block runs inline on the calling thread.
            runCatching { handler.post(block) }
                .onFailure { block() }
        }

        override fun postDelayed(delayMs: Long, runnable: Runnable) {
            // When posting throws, the runnable runs at once and ignores the delay.
            runCatching { handler.postDelayed(runnable, delayMs) }
                .onFailure { runnable.run() }
        }

        override fun removeCallbacks(runnable: Runnable) {
            runCatching { handler.removeCallbacks(runnable) }
        }
    }

    @VisibleForTesting
    internal var processImportanceProvider: () -> Int = {
        val processInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(processInfo)
        processInfo.importance
    }

    /**
     * Upper bound for the accumulated retry delays in scheduleStopCheck.
     */
    private const val MAX_RECHECK_DURATION_MS = 60_000L
}
