package io.cloudx.sdk.internal.ads.coordinator

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One ad unit's shared state across its ad instances: the loads in flight (against the
 * per-unit cap), the warm cache of fills no instance holds yet, and the preloading that refills it.
 */
internal class AdUnitCoordinator(
    private val adUnitId: String,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {
    private val logger = CXLogger.forAdUnit("AdUnitCoordinator", adUnitId)
    private val scope = ThreadUtils.createMainScope("AdUnitCoordinator")
    private val lock = Any()
    private var inFlight = 0
    private val uncommitted = ArrayDeque<FillEntry.Loaded>()
    private var preloadsInFlight = 0
    private var disposed = false

    /** Whether fills may wait in the warm cache; read on every deposit. */
    @Volatile
    var cacheEnabledProvider: () -> Boolean = { false }

    @Volatile
    var preloadLoader: PreloadLoader? = null
        private set

    fun setPreloadLoader(loader: PreloadLoader) {
        preloadLoader = loader
    }

    /** One load counted against the cap until [finish]; finishing twice counts once. */
    inner class LoadToken internal constructor() {
        private var finished = false

        fun finish() = synchronized(lock) {
            if (!finished) {
                finished = true
                inFlight--
            }
        }
    }

    /** A load that the cap doesn't bind, such as an expired ad's reload. */
    fun beginPublisherLoad(): LoadToken = synchronized(lock) {
        inFlight++
        LoadToken()
    }

    /** A load if fewer than [cap] are in flight (no limit when [cap] isn't positive), else null. */
    fun tryBeginPublisherLoad(cap: Int): LoadToken? = synchronized(lock) {
        if (cap > 0 && inFlight >= cap) return null
        inFlight++
        LoadToken()
    }

    fun onPublisherLoadSuccess() {
        logger.d("Publisher load filled")
    }

    /** Takes the oldest live fill of [adType]; fills past their TTL are dropped on the way. */
    fun adoptUncommitted(adType: AdType): FillEntry.Loaded? {
        val now = timeProvider.elapsedRealtime()
        val expired = mutableListOf<FillEntry.Loaded>()
        val adopted = synchronized(lock) {
            val iterator = uncommitted.iterator()
            var found: FillEntry.Loaded? = null
            while (iterator.hasNext()) {
                val entry = iterator.next()
                if (entry.adType != adType) continue
                iterator.remove()
                if (entry.isExpiredAt(now) || entry.wrapper.isDestroyed) {
                    expired += entry
                } else {
                    found = entry
                    break
                }
            }
            found
        }
        expired.forEach { release(it, "uncommitted_expired") }
        return adopted
    }

    /** Keeps [entry] for a later load while the warm cache is on; false when it isn't taken. */
    fun depositUncommitted(entry: FillEntry.Loaded): Boolean {
        if (!cacheEnabledProvider()) return false
        val kept = synchronized(lock) { !disposed && uncommitted.add(entry) }
        if (!kept) return false
        logger.d("Deposited ${entry.source} fill (auction=${entry.auctionId})")
        return true
    }

    /** Drops [entry] if it is still held; true when it was. */
    fun flushUncommittedEntry(entry: FillEntry.Loaded, reason: String): Boolean {
        val removed = synchronized(lock) { uncommitted.remove(entry) }
        if (removed) release(entry, reason)
        return removed
    }

    /** Drops every held fill. */
    fun flushAll(reason: String) {
        val all = synchronized(lock) { uncommitted.toList().also { uncommitted.clear() } }
        all.forEach { release(it, reason) }
    }

    /** A preloaded fill left the cache without being shown: preload its replacement. */
    fun debitPreloadCommit(entry: FillEntry.Loaded) {
        if (entry.source == PRELOAD_SOURCE) startPreload()
    }

    /** An ad of [networkName] was seen: preload the next fill when the config asks for it. */
    fun onImpression(networkName: String, preloadConfig: PreloadConfig) {
        if (preloadConfig.enabled && preloadConfig.reloadOnImpression) startPreload(preloadConfig.targetFills)
    }

    private fun startPreload(target: Int = 1) {
        val loader = preloadLoader ?: return
        synchronized(lock) {
            if (uncommitted.size + preloadsInFlight >= target.coerceAtLeast(1)) return
            preloadsInFlight++
        }
        scope.launch {
            try {
                when (val outcome = loader.load()) {
                    is PreloadOutcome.Loaded -> if (!depositUncommitted(outcome.entry)) release(outcome.entry, "cache_off")
                    PreloadOutcome.Failed -> logger.d("Preload failed")
                }
            } finally {
                synchronized(lock) { preloadsInFlight-- }
            }
        }
    }

    /** Stops preloading for good; fills that arrive later are not kept. */
    fun dispose() {
        synchronized(lock) { disposed = true }
        scope.cancel()
    }

    private fun release(entry: FillEntry.Loaded, reason: String) {
        entry.wrapper.trackDestroyed(reason)
        entry.wrapper.destroy()
    }

    companion object {
        const val PRELOAD_SOURCE = "preload"
    }
}

/** The coordinator of each ad unit, shared by all its ad instances. */
internal object AdUnitCoordinators {
    private val coordinators = ConcurrentHashMap<String, AdUnitCoordinator>()

    fun forAdUnit(adUnitId: String): AdUnitCoordinator =
        coordinators.getOrPut(adUnitId) { AdUnitCoordinator(adUnitId) }

    fun flushAll(reason: String) = coordinators.values.forEach { it.flushAll(reason) }

    fun clearAll() {
        coordinators.values.forEach { it.dispose() }
        flushAll("sdk_deinitialize")
        coordinators.clear()
    }
}

/** Drops the warm caches when the system runs low on memory. */
internal class FillInventoryFlushHooks(context: Context) {
    private val appContext = context.applicationContext
    private val callbacks = object : ComponentCallbacks2 {
        override fun onTrimMemory(level: Int) {
            if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) AdUnitCoordinators.flushAll("low_memory")
        }

        override fun onLowMemory() = AdUnitCoordinators.flushAll("low_memory")

        override fun onConfigurationChanged(newConfig: Configuration) = Unit
    }

    fun start() = appContext.registerComponentCallbacks(callbacks)

    fun stop() = appContext.unregisterComponentCallbacks(callbacks)
}
