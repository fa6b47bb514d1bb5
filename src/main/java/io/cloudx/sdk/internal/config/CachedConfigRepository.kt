package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.initialization.isTerminalInitError
import io.cloudx.sdk.internal.util.CXResult

/**
 * Persistence seam for the remote config cache. Every cache write / wipe / write-block decision
 * is made here, behind one lock boundary ([cacheLock], the lock of [ConfigCacheStore]).
 *
 * - A cacheable fresh config is persisted so a cold start can use it; writes and wipes are
 *   delegated to [ConfigCacheStore].
 * - A fetched blank auction endpoint blocks persistence AND wipes the cache, while the config
 *   is still returned to the caller.
 * - A terminal init error blocks persistence and wipes the cache. Other failures leave the
 *   cache untouched.
 * - A non-cacheable fetched config wipes any existing cache (unless writes are blocked or the
 *   caller is [applyLiveFetch]).
 */
internal class CachedConfigRepository(
    private val cacheStore: ConfigCacheStore,
) {

    /**
     * Sharing the store's monitor makes each multi-step decision here atomic with the store's own
     * write and wipe. Those nested `synchronized` calls re-enter the same monitor, so they cannot
     * deadlock.
     */
    private val cacheLock = cacheStore.lock

    // Set once a fetched config has a blank auction endpoint or a terminal init error is seen;
    // while set, [applyFreshConfig] neither writes nor wipes. Mutated exclusively from inside
    // [cacheLock].
    private var writesBlocked = false

    // ----------------------------------------------------------------------
    // Read path
    // ----------------------------------------------------------------------

    /**
     * Read and decode the cached remote config for [appKey]. Returns the parsed Config, or null
     * when nothing is cached, the body does not parse, or the body is not cacheable (blank
     * auction endpoint or `cachedInitEnabled=false`). The last two cases also wipe the file so
     * the next write starts clean.
     */
    suspend fun readCachedConfig(appKey: String): Config? = synchronized(cacheLock) { readCached(appKey) }

    // Runs under [cacheLock], so a config written between the read and a wipe below is not wiped.
    private fun readCached(appKey: String): Config? {
        val raw = cacheStore.read(appKey) ?: return null
        return when (val result = jsonToConfig(raw)) {
            is CXResult.Success -> {
                val config = result.value
                if (config.isCacheable()) {
                    config
                } else {
                    synchronized(cacheLock) {
                        cacheStore.wipe()
                    }
                    null
                }
            }
            is CXResult.Failure -> {
                // Unparseable body — wipe so next write is clean.
                result.error
                synchronized(cacheLock) {
                    cacheStore.wipe()
                }
                null
            }
        }
    }

    // ----------------------------------------------------------------------
    // Write path
    // ----------------------------------------------------------------------

    /**
     * Applies a fetch result to the cache under [cacheLock]. Returns null when [isStale] is
     * `true` or the fetch failed; otherwise returns the fetched config.
     */
    fun applyRefresh(
        appKey: String,
        fetched: CXResult<Config>,
        isStale: () -> Boolean = { false },
        fetchedAtMs: Long? = null,
    ): Config? {
        synchronized(cacheLock) {
            // Staleness is checked inside the lock, so a stale result can never overwrite a newer
            // write that took the lock first.
            if (isStale()) return null
            return when (fetched) {
                is CXResult.Success -> {
                    val config = fetched.value
                    // This is checked before [applyFreshConfig], so a blank endpoint blocks writes
                    // even when `cachedInitEnabled` is true.
                    if (config.auctionEndpointUrl.isBlank()) {
                        // Block writes and wipe the existing cache; the config is still returned.
                        blockWrites()
                        config
                    } else {
                        applyFreshConfig(
                            appKey = appKey,
                            config = config,
                            revision = config.configRevision,
                            fetchedAtMs = fetchedAtMs,
                            wipeWhenDisabled = true,
                        )
                    }
                }
                is CXResult.Failure -> {
                    // Terminal failures poison the disk cache. Non-terminal failures leave a
                    // possibly-valid existing cache untouched.
                    if (fetched.error.isTerminalInitError()) {
                        // No method of this class clears [writesBlocked], so from here on this
                        // instance neither writes nor wipes through [applyFreshConfig].
                        blockWrites()
                    }
                    // Every failure returns null, terminal or not, so the caller keeps whatever
                    // config it already has.
                    null
                }
            }
        }
    }

    /**
     * Persists a live-fetched [config] unless [isStale] is `true`. A non-cacheable config does
     * not wipe the existing cache on this path.
     */
    fun applyLiveFetch(
        appKey: String,
        config: Config,
        fetchedAtMs: Long? = null,
        isStale: () -> Boolean = { false },
    ): Unit = synchronized(cacheLock) {
        if (isStale()) return
        // A blank endpoint here does not block writes. It is simply not cacheable, and with
        // `wipeWhenDisabled=false` the prior cache stays as is.
        applyFreshConfig(
            appKey = appKey,
            config = config,
            revision = config.configRevision,
            fetchedAtMs = fetchedAtMs,
            wipeWhenDisabled = false,
        )
    }

    /**
     * Persists the config of an applied [snapshot] with its revision and fetch time, unless
     * [isStale] is `true`. A non-cacheable config wipes the existing cache.
     */
    fun persistApplied(appKey: String, snapshot: ConfigSnapshot, isStale: () -> Boolean = { false }) {
        synchronized(cacheLock) {
            if (isStale()) return
            // The revision comes from the snapshot, not from `config.configRevision`, so the two
            // can differ on disk.
            applyFreshConfig(
                appKey = appKey,
                config = snapshot.config,
                revision = snapshot.revision,
                fetchedAtMs = snapshot.fetchedAtMs,
                wipeWhenDisabled = true,
            )
        }
    }

    /**
     * Wipe the on-disk cache under the single lock boundary.
     */
    fun wipe(): Any = synchronized(cacheLock) {
        cacheStore.wipe()
    }

    /**
     * Centralized cache-blocking entry point: wipes the cache and sets [writesBlocked] together.
     * Caller holds [cacheLock].
     */
    private fun blockWrites() {
        // Called again while already blocked, this just wipes a file that is already gone.
        cacheStore.wipe()
        writesBlocked = true
    }

    /**
     * Persist a config. Caller MUST hold [cacheLock]. Does nothing while writes are blocked.
     *
     * Returns [config] so [applyRefresh] can return it directly.
     */
    private fun applyFreshConfig(
        appKey: String,
        config: Config,
        revision: ConfigRevision?,
        fetchedAtMs: Long?,
        wipeWhenDisabled: Boolean,
    ): Config {
        // The config is still returned unchanged, so callers get the fetched value even though
        // nothing is persisted or wiped.
        if (writesBlocked) return config

        // Cacheable config with raw JSON: cache the raw JSON.
        val rawToCache = config.rawJson
        // A cacheable config with null [Config.rawJson] is not written. It falls through and is
        // handled like a non-cacheable one.
        if (config.isCacheable() && rawToCache != null) {
            cacheStore.write(appKey, rawToCache, revision, fetchedAtMs)
            return config
        }

        // Not cacheable → wipe any prior bytes when asked to.
        if (wipeWhenDisabled) {
            cacheStore.wipe()
        }
        return config
    }

    /** Cacheable when cached init is enabled and the auction endpoint is set. */
    private fun Config.isCacheable(): Boolean =
        deviceConfig.cachedInitEnabled && !auctionEndpointUrl.isBlank()
}
