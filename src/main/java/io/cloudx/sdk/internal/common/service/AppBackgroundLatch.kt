/*
 * Tracks whether the app process has gone to the background, so a caller can take a mark now and
 * later ask whether the app stayed in the foreground the whole time since. install registers one
 * lifecycle observer, either on the owner lifecycle when it is past INITIALIZED or through
 * AppForeground otherwise. Each ON_STOP sets backgrounded and bumps stops, and ON_START clears
 * backgrounded. mark snapshots these values and foregroundedSince compares the snapshot with the
 * current stop count. Until an install succeeds, known stays false and foregroundedSince returns
 * null.
 */
package io.cloudx.sdk.internal.common.service

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import io.cloudx.sdk.internal.CXLogger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object AppBackgroundLatch {

    private val logger = CXLogger.forComponent("AppBackgroundLatch")

    /**
     * Written from lifecycle callbacks and read by mark on any thread, hence volatile.
     */
    @Volatile
    private var backgrounded = false

    private val registered = AtomicBoolean(false)
    private val known = AtomicBoolean(false)
    /**
     * Counts every ON_STOP, so a trip to the background is detected even when the app has since
     * come back to the foreground.
     */
    private val stops = AtomicLong(0)

    /**
     * Set while the observed lifecycle was still INITIALIZED at install; the first event received
     * afterwards settles the initial state.
     */
    private val awaitingAttach = AtomicBoolean(false)

    internal var ownerLifecycleProvider: () -> Lifecycle = { ProcessLifecycleOwner.get().lifecycle }

    fun install() {
        // A provider that throws gives null, which routes to the AppForeground path.
        val owned = runCatching { ownerLifecycleProvider() }.getOrNull()
        if (owned != null && owned.currentState != Lifecycle.State.INITIALIZED) {
            install(owned)
            return
        }
        // Only the first caller registers; a failure resets the flag so a later install can try
        // again.
        if (!registered.compareAndSet(false, true)) return
        try {
            backgrounded = !AppForeground.isStarted()
            known.set(true)
            AppForeground.addObserver { _, event -> onLifecycleEvent(event) }
        } catch (t: Throwable) {
            known.set(false)
            registered.set(false)
            logger.w("Could not observe the process lifecycle: ${t.message}")
        }
    }

    internal fun install(lifecycle: Lifecycle) {
        if (!registered.compareAndSet(false, true)) return
        try {
            if (lifecycle.currentState == Lifecycle.State.INITIALIZED) {
                awaitingAttach.set(true)
                logger.d("Process lifecycle is not attached yet; appForegrounded waits for it")
            } else {
                backgrounded = !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                known.set(true)
            }
            lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (awaitingAttach.compareAndSet(true, false)) {
                    // The state is assumed to be background before the first event is applied, so
                    // only an ON_START clears it; a first ON_CREATE leaves it true.
                    backgrounded = true
                    known.set(true)
                }
                onLifecycleEvent(event)
            })
        } catch (t: Throwable) {
            awaitingAttach.set(false)
            known.set(false)
            registered.set(false)
            logger.w("Could not observe the process lifecycle: ${t.message}")
        }
    }

    internal fun onLifecycleEvent(event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                backgrounded = true
                stops.incrementAndGet()
            }

            Lifecycle.Event.ON_START -> backgrounded = false
            else -> Unit
        }
    }

    fun mark(): BackgroundMark = BackgroundMark(backgrounded, stops.get(), known.get())

    fun foregroundedSince(mark: BackgroundMark): Boolean? {
        if (!mark.known) return null
        // Example: a mark taken in the foreground with stops 2 answers false once an ON_STOP
        // raises stops to 3, even after ON_START; a mark taken while backgrounded always answers
        // false.
        return !mark.backgrounded && stops.get() == mark.stops
    }

    internal fun resetForTest(installed: Boolean = true) {
        backgrounded = false
        stops.set(0)
        registered.set(installed)
        known.set(installed)
        awaitingAttach.set(false)
        ownerLifecycleProvider = { ProcessLifecycleOwner.get().lifecycle }
    }
}
