package io.cloudx.adapter.googlecommon

import android.os.SystemClock
import io.cloudx.sdk.CloudXLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Google prefetch worker. A single loop ticks every second over one
 * controller per placement, created by [newController].
 *
 * Per-tick rules:
 * - Backoff: once nextAttemptAtMs is reached, mark it elapsed and start a load if not paused.
 * - Loading for longer than [LOAD_TIMEOUT_MS]: mark the load timed out.
 * - Idle: start a load on every tick if not paused.
 * - Cached: if the fill expired, start a new load; otherwise maybe start a refresh (both only if not paused).
 * - [pauseAll] / [resumeAll] call pauseAdView / resumeAdView on every controller.
 */
class GooglePrefetchWorker(
    placements: List<PlacementConfig>,
    private val logger: CloudXLogger,
    private val scope: CoroutineScope,
    adLoaderFactory: (PlacementConfig) -> WaterfallAdLoader<*>,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {

    private var loopJob: Job? = null
    // Keyed by adUnitId. If two configs share an id, associate keeps the last one.
    private val controllers: Map<String, PlacementController<*>> = placements.associate { cfg ->
        cfg.adUnitId to newController(cfg, logger, scope, adLoaderFactory, clock)
    }

    // Set by pauseAll(); while true, tick() starts no new loads.
    @Volatile
    private var paused: Boolean = false

    fun start() {
        // A second start() while the loop is active is logged and ignored, so only one loop ticks.
        if (loopJob?.isActive == true) {
            logger.w("GooglePrefetchWorker.start() called while already running")
            return
        }
        loopJob = scope.launch {
            // tick() runs before the first delay, so loads begin as soon as start() is called.
            // Each interval is the tick time plus one second.
            while (isActive) {
                tick()
                delay(1000L)
            }
        }
        logger.d("GooglePrefetchWorker started with ${controllers.size} placements")
    }

    private fun tick() {
        val now = clock()
        // Read once so every controller in this tick sees the same paused value, even if
        // pauseAll() or resumeAll() runs meanwhile.
        val locallyPaused = paused
        controllers.values.forEach { ctrl ->
            when (val s = ctrl.getState()) {
                is FillState.Backoff -> {
                    if (now >= s.nextAttemptAtMs) {
                        ctrl.markBackoffElapsed()
                        // While paused the retry is left to a later tick, e.g. the one run by resumeAll().
                        if (!locallyPaused) ctrl.startLoad()
                    }
                }
                is FillState.Loading -> {
                    // Strictly greater: a load started at 0 ms is marked timed out only on a tick
                    // at 61_001 ms or later.
                    if (now - s.startedAtMs > LOAD_TIMEOUT_MS) ctrl.markLoadTimedOut()
                }
                is FillState.Idle -> {
                    // Idle placements are retried on every tick, not just the first one.
                    if (!locallyPaused) ctrl.startLoad()
                }
                is FillState.Cached -> {
                    // When markFillExpired() reports true, a new load replaces the fill instead of
                    // a refresh.
                    if (ctrl.markFillExpired()) {
                        if (!locallyPaused) ctrl.startLoad()
                    } else if (!locallyPaused) {
                        ctrl.maybeStartRefresh()
                    }
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun snapshotFills(format: PlacementFormat): List<FillEntry> =
        controllers.values.filter { it.config.format == format }
            .mapNotNull { it.currentFillEntry() }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> acquireForLoad(adUnitId: String, type: Class<T>): T? {
        // An unknown ad unit returns null, the same as a cache miss. Callers check hasAdUnit()
        // first to tell the two apart.
        val ctrl = controllers[adUnitId] ?: return null
        return ctrl.acquireIfType(type) as T?
    }

    fun hasAdUnit(adUnitId: String): Boolean = controllers.containsKey(adUnitId)

    /**
     * Pauses the ad view of every controller, then marks the worker paused so
     * tick() does not start new loads.
     */
    fun pauseAll() {
        // Set before pausing the views, so ticks from here on start no loads.
        paused = true
        controllers.values.forEach { it.pauseAdView() }
        logger.d("GooglePrefetchWorker pauseAll (${controllers.size})")
    }

    /**
     * Clears paused so tick() can start new loads again, resumes the ad view
     * of every controller, then runs a tick right away if the loop is running
     * instead of waiting for the next one.
     */
    fun resumeAll() {
        // Cleared first so the immediate tick below can start loads.
        paused = false
        controllers.values.forEach { it.resumeAdView() }
        logger.d("GooglePrefetchWorker resumeAll (${controllers.size})")
        // Only tick here if the loop has been started.
        if (loopJob?.isActive == true) tick()
    }

    fun shutdown() {
        loopJob?.cancel()
        // Clearing the job lets a later start() launch a new loop and makes resumeAll() skip its
        // immediate tick.
        loopJob = null
        controllers.values.forEach { it.shutdown() }
        logger.d("GooglePrefetchWorker shutdown (${controllers.size} controllers)")
    }

    companion object {
        // Loads running longer than this are marked timed out.
        private const val LOAD_TIMEOUT_MS: Long = 61_000L
    }
}
