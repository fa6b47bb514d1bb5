package io.cloudx.adapter.googlecommon

import io.cloudx.sdk.CloudXLogger
import kotlinx.coroutines.CoroutineScope

/** Where a placement's prefetch stands. */
sealed class FillState {
    object Idle : FillState()
    data class Loading(val startedAtMs: Long) : FillState()
    data class Cached(val loadedAtMs: Long) : FillState()
    data class Backoff(val nextAttemptAtMs: Long) : FillState()
}

/** A cached fill, as the worker reports it. */
data class FillEntry(
    val adUnitId: String,
    val format: PlacementFormat,
    val response: LoadedAdResponse,
    val loadedAtMs: Long,
)

fun newController(
    cfg: PlacementConfig,
    logger: CloudXLogger,
    scope: CoroutineScope,
    factory: (PlacementConfig) -> WaterfallAdLoader<*>,
    clock: () -> Long,
): PlacementController<*> = PlacementController<Any>(cfg, logger, factory, clock)

/**
 * The prefetch cache of one placement: Idle → Loading → Cached (or Backoff after a failure).
 * Each load gets a fresh loader from [factory]. Serving a fill detaches its loader and forgets it,
 * so the served ad stays with its new owner; every other loader is destroyed when its fill or
 * load is dropped.
 */
class PlacementController<T : Any>(
    val config: PlacementConfig,
    private val logger: CloudXLogger,
    private val factory: (PlacementConfig) -> WaterfallAdLoader<*>,
    private val clock: () -> Long,
) {
    private var state: FillState = FillState.Idle
    private var loader: WaterfallAdLoader<*>? = null
    private var fill: Any? = null
    private var response: LoadedAdResponse? = null
    private var failures = 0
    private var shutDown = false
    private var refreshLoader: WaterfallAdLoader<*>? = null
    private var refreshTried = false

    @Synchronized
    fun getState(): FillState = state

    @Synchronized
    fun markBackoffElapsed() {
        if (state is FillState.Backoff) state = FillState.Idle
    }

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun startLoad() {
        if (shutDown || state is FillState.Loading) return
        dropLoader()
        val next = factory(config) as WaterfallAdLoader<Any>
        loader = next
        state = FillState.Loading(clock())
        next.load(object : AdLoadCallbacks<Any> {
            override fun onLoaded(loader: WaterfallAdLoader<*>, ad: Any, response: LoadedAdResponse) =
                loaded(loader, ad, response)

            override fun onFailed(loader: WaterfallAdLoader<*>, kind: LoadErrorKind, response: LoadedAdResponse) =
                failed(loader, kind)
        })
    }

    @Synchronized
    private fun loaded(from: WaterfallAdLoader<*>, ad: Any, loadedResponse: LoadedAdResponse) {
        if (shutDown) return
        if (from === refreshLoader) {
            refreshLoader = null
            dropLoader()
            loader = from
        } else if (from !== loader) return
        refreshTried = false
        fill = ad
        response = loadedResponse
        failures = 0
        state = FillState.Cached(clock())
        logger.d("[${config.adUnitId}] prefetched (${loadedResponse.winnerSourceName ?: "unknown source"})")
    }

    @Synchronized
    private fun failed(from: WaterfallAdLoader<*>, kind: LoadErrorKind) {
        if (from === refreshLoader) {
            refreshLoader = null
            from.destroy()
            return
        }
        if (from !== loader || shutDown) return
        dropLoader()
        failures++
        // A request that can never succeed waits the longest; others back off doubling from 2 s.
        val delay = if (kind == LoadErrorKind.OTHER) minOf(BACKOFF_BASE_MS shl minOf(failures - 1, 6), BACKOFF_MAX_MS) else BACKOFF_MAX_MS
        state = FillState.Backoff(clock() + delay)
        logger.d("[${config.adUnitId}] prefetch failed ($kind); retry in ${delay}ms")
    }

    @Synchronized
    fun markLoadTimedOut() {
        if (state !is FillState.Loading) return
        dropLoader()
        state = FillState.Backoff(clock() + BACKOFF_BASE_MS)
        logger.w("[${config.adUnitId}] prefetch load timed out")
    }

    /** True when the cached fill outlived its lifetime and was dropped. */
    @Synchronized
    fun markFillExpired(): Boolean {
        val cached = state as? FillState.Cached ?: return false
        if (clock() - cached.loadedAtMs < FILL_TTL_MS) return false
        dropLoader()
        state = FillState.Idle
        logger.d("[${config.adUnitId}] prefetched fill expired")
        return true
    }

    /** Reloads a fill that is getting old, so the cache holds a fresh one before it expires. */
    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun maybeStartRefresh() {
        val cached = state as? FillState.Cached ?: return
        if (clock() - cached.loadedAtMs < REFRESH_AFTER_MS) return
        if (shutDown || refreshTried || refreshLoader != null) return
        refreshTried = true
        val next = factory(config) as WaterfallAdLoader<Any>
        refreshLoader = next
        next.load(object : AdLoadCallbacks<Any> {
            override fun onLoaded(loader: WaterfallAdLoader<*>, ad: Any, response: LoadedAdResponse) =
                loaded(loader, ad, response)

            override fun onFailed(loader: WaterfallAdLoader<*>, kind: LoadErrorKind, response: LoadedAdResponse) =
                failed(loader, kind)
        })
    }

    @Synchronized
    fun currentFillEntry(): FillEntry? {
        val cached = state as? FillState.Cached ?: return null
        return FillEntry(config.adUnitId, config.format, response ?: return null, cached.loadedAtMs)
    }

    /** Hands out the cached ad when it is a [type]; its loader is detached and forgotten. */
    @Synchronized
    fun acquireIfType(type: Class<*>): Any? {
        val ad = fill ?: return null
        if (state !is FillState.Cached || !type.isInstance(ad)) return null
        loader?.detachForServe()
        loader = null
        fill = null
        response = null
        state = FillState.Idle
        return ad
    }

    @Synchronized
    fun pauseAdView() {
        loader?.pause()
    }

    @Synchronized
    fun resumeAdView() {
        loader?.resume()
    }

    @Synchronized
    fun shutdown() {
        shutDown = true
        dropLoader()
        state = FillState.Idle
    }

    private fun dropLoader() {
        refreshLoader?.destroy()
        refreshLoader = null
        loader?.destroy()
        loader = null
        fill = null
        response = null
    }

    private companion object {
        const val BACKOFF_BASE_MS = 2_000L
        const val BACKOFF_MAX_MS = 120_000L
        const val FILL_TTL_MS = 55 * 60_000L
        const val REFRESH_AFTER_MS = 30 * 60_000L
    }
}
