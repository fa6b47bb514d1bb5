/*
 * Resolves the SDK's init config at startup, either from a cached copy or from a time-bounded
 * network fetch, and afterwards keeps the persisted cache and an attached ConfigStore current.
 * resolveConfig runs first; when it answers from cache it sets pendingRefresh, so a later
 * startBackgroundRefresh launches a retrying fetch in refreshScope. Refreshed configs go through
 * applyFetchedConfig, which offers them to the store and then to CachedConfigRepository along with
 * an isStale check. That check combines cancellation, the store's verdict and a revision or
 * fetch-time comparison. The volatile flags are shared between the init path and the refresh
 * coroutines, and cancel or wipeCache stops all further refresh work and cache writes.
 */
package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.debugger.DebuggerTestModeRequest
import io.cloudx.sdk.internal.debugger.DebuggerTestModeStore
import io.cloudx.sdk.internal.initialization.InitRetrySchedule
import io.cloudx.sdk.internal.initialization.RetryBackoff
import io.cloudx.sdk.internal.initialization.RetryTriggers
import io.cloudx.sdk.internal.initialization.SystemRetryTriggers
import io.cloudx.sdk.internal.initialization.isRejection
import io.cloudx.sdk.internal.initialization.isTerminalInitError
import io.cloudx.sdk.internal.initialization.retryAfterMs
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.SessionIdProvider
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Resolves and persists init config for Android.
 *
 * @property appKey used in [configApi] to fetch config
 */
internal class ConfigService(
    private val appContext: Context,
    private val appKey: String,
    private val pluginVersion: String?,
    private val privacyService: PrivacyService,
    private val trustedClock: TrustedClock,
    private val cacheRepository: CachedConfigRepository,
    private val refreshScope: CoroutineScope = ThreadUtils.createIOScope("ConfigService"),
    private val configApi: ConfigApi = ConfigApi(appContext),
    private val testModeStoreProvider: () -> DebuggerTestModeStore = {
        DebuggerTestModeStore.instanceIfPresent(appContext)
    },
    val sessionId: String = SessionIdProvider.newSessionId(),
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val configRequestBuilder: suspend (String, Boolean?) -> ConfigRequest = { sessionId, forceTestMode ->
        buildConfigRequest(appContext, pluginVersion, privacyService, sessionId, forceTestMode)
    },
    private val retryTriggersFactory: () -> RetryTriggers = { SystemRetryTriggers(appContext) },
    private val retryDelayMs: (Int) -> Long = InitRetrySchedule::delayMs,
    private val debuggerTestModeRequest: DebuggerTestModeRequest = DebuggerTestModeRequest(testModeStoreProvider),
) {

    private val logger = CXLogger.forComponent("ConfigService")

    // Attached after construction through attachStore. While it is null, refreshes update only the
    // cache, and persistApplied never treats a snapshot as outdated.
    @Volatile
    private var configStore: ConfigStore? = null

    fun attachStore(store: ConfigStore) {
        configStore = store
    }

    // Set only when resolveConfig answered from cache. startBackgroundRefresh clears it before
    // launching, so each cached resolve triggers at most one refresh.
    @Volatile
    private var pendingRefresh: Boolean = false

    /** Set by [cancel]; stops refresh work and cache writes. */
    @Volatile
    private var cancelled: Boolean = false

    @Volatile
    var resolvedConfig: Config? = null
        private set

    @Volatile
    var resolvedFromCache: Boolean = false
        private set

    // True when resolveConfig took a debugger test-mode request; it narrows which failures wipe
    // the cache.
    @Volatile
    private var debuggerLaunch: Boolean = false

    // The lambda marks the snapshot outdated when the service is cancelled or the store has moved
    // to a newer generation. For example, snapshot generation 3 against a current generation of 5
    // is skipped. With no store, the fallback equals the snapshot's own generation, so the
    // comparison is false.
    fun persistApplied(snapshot: ConfigSnapshot) {
        cacheRepository.persistApplied(appKey, snapshot) {
            cancelled ||
                snapshot.generation < (configStore?.current?.generation ?: snapshot.generation)
        }
    }

    suspend fun resolveConfig(): CXResult<Config> {
        val initUrl = resolveInitUrl()
        val debuggerTestMode = debuggerTestModeRequest.take()
        debuggerLaunch = debuggerTestMode != null
        // The cache is consulted only when no debugger request exists and forceTestMode is null or
        // false, so test-mode runs always go to the server.
        if (debuggerTestMode == null && CXDebugConfig.forceTestMode != true) {
            cacheRepository.readCachedConfig(appKey)?.let { cachedConfig ->
                logger.i("Cached init: building context from cached config; cache refresh scheduled after init")
                pendingRefresh = true
                resolvedFromCache = true
                resolvedConfig = cachedConfig
                return cachedConfig.toSuccess()
            }
        }

        // Taken before the fetch, so the cache records when the request started.
        val fetchedAtMs = timeProvider.currentTime()
        // A debugger request overrides the debug flag; a null result leaves test mode unspecified
        // in the request.
        val serverTestMode = debuggerTestMode ?: CXDebugConfig.forceTestMode
        val result = fetchFreshConfigBounded(initUrl, serverTestMode)
        if (result is CXResult.Failure) {
            val error = result.error
            if (error.code == CloudXErrorCode.SDK_DISABLED) {
                logger.w("SDK disabled by server via traffic control (0%). No ads this session.")
            }
            handleInitFailure(error)
            return error.toFailure()
        }
        val config = result.requireSuccess()
        // Reject a config without an auction endpoint.
        if (config.auctionEndpointUrl.isBlank()) {
            logger.e("Init config has a blank auctionEndpointURL")
            val error = CloudXErrorCode.NETWORK_INVALID_RESPONSE.toCloudXError(cause = MissingAuctionEndpointException())
            handleInitFailure(error)
            return error.toFailure()
        }
        // Passing the flag as a lambda lets the repository re-check cancellation when it is about
        // to write, not only now.
        cacheRepository.applyLiveFetch(appKey, config, fetchedAtMs) { cancelled }
        syncTrustedClock(config)
        resolvedConfig = config
        return config.toSuccess()
    }

    /** Stops refresh and clears the persisted config. */
    fun wipeCache() {
        cancel()
        cacheRepository.wipe()
    }

    /**
     * Wipes the cache unless the failure is transient: debugger launches only wipe on a rejection,
     * inits not resolved from cache only on a terminal error.
     */
    fun handleInitFailure(error: CloudXError?) {
        // For example, a cached resolve that is not a debugger launch wipes on any error. A fresh
        // fetch that hits a non-terminal error keeps the cache.
        if (debuggerLaunch && error?.isRejection() != true) return
        if (!resolvedFromCache && error?.isTerminalInitError() != true) return
        wipeCache()
    }

    /** A thrown init failure wipes the cache unless this is a debugger launch. */
    fun handleThrownInitFailure() {
        if (debuggerLaunch) return
        wipeCache()
    }

    fun cancel() {
        cancelled = true
        // cancelChildren stops running refresh coroutines but leaves the scope itself usable. The
        // cancelled flag then keeps startBackgroundRefresh from launching again.
        refreshScope.coroutineContext.cancelChildren()
    }

    fun startBackgroundRefresh() {
        if (pendingRefresh && !cancelled) {
            pendingRefresh = false
            refreshScope.launch {
                refreshConfigCache()
            }
        }
    }

    // The loop retries until a fetch succeeds (a null result), the error is terminal, or the
    // service is cancelled. Each wait honours a server retry-after value when the error carries
    // one. The finally block stops the backoff triggers even on cancellation.
    private suspend fun refreshConfigCache() {
        val backoff = RetryBackoff(retryTriggersFactory(), retryDelayMs)
        try {
            if (cancelled) return
            var result = refreshConfigCacheOnce()
            while (true) {
                val error = result ?: break
                if (error.isTerminalInitError()) return
                logger.w("Config refresh failed; retrying: ${error.formattedMessage}")
                backoff.awaitNextAttempt(error.retryAfterMs())
                if (cancelled) return
                result = refreshConfigCacheOnce()
            }
        } finally {
            backoff.stop()
        }
    }

    /** Null on success; the failure to classify/retry otherwise. */
    private suspend fun refreshConfigCacheOnce(): CloudXError? = withIOContext {
        val fetchedAtMs = timeProvider.currentTime()
        val fetchedAtElapsedRealtimeMs = timeProvider.elapsedRealtime()
        val initUrl = resolveInitUrl()
        val result = fetchFreshConfigBounded(initUrl, CXDebugConfig.forceTestMode)
        // Throws if this coroutine was cancelled during the fetch, so a cancelled refresh never
        // applies its result.
        coroutineContext.ensureActive()
        applyFetchedConfig(result, ApplySource.BackgroundRefresh, fetchedAtMs, fetchedAtElapsedRealtimeMs)
        result.failureOrNull()
    }

    /**
     * Hands a fetched config to the store and the cache. The clock is synced from the committed config,
     * or from the fetched one when nothing was committed and the service is still active.
     */
    private suspend fun applyFetchedConfig(
        fetched: CXResult<Config>,
        source: ApplySource,
        fetchedAtMs: Long,
        fetchedAtElapsedRealtimeMs: Long,
    ) {
        if (cancelled) return

        val config = fetched.successOrNull()
        // The store takes part only when in-session apply is enabled; otherwise only the cache
        // path runs.
        val store = configStore?.takeIf { it.inSessionConfigApplyEnabled }
        val applyStarted = if (config != null && store != null) {
            store.applyCandidate(config, config.configRevision, source, fetchedAtMs, fetchedAtElapsedRealtimeMs)
        } else {
            null
        }
        // A store rejection counts as stale only for a non-blank endpoint, so a blank-endpoint
        // config is not held back on that ground.
        val blankAuctionEndpoint = config?.auctionEndpointUrl?.isBlank() == true

        // The repository returns what it committed, if anything. The clock is synced from that
        // value, or from the fetched config when nothing was committed and the service is not
        // cancelled.
        val committed = cacheRepository.applyRefresh(
            appKey = appKey,
            fetched = fetched,
            isStale = {
                cancelled ||
                    (applyStarted is ApplyResult.Rejected && !blankAuctionEndpoint) ||
                    (
                        store != null &&
                            config != null &&
                            store.isFetchSuperseded(config, fetchedAtElapsedRealtimeMs)
                        )
            },
            fetchedAtMs = fetchedAtMs,
        )

        (committed ?: config?.takeIf { !cancelled })?.let(::syncTrustedClock)
    }

    /**
     * Compares revisions when both sides have a non-zero one; otherwise the fetch is superseded
     * when it is older than the current snapshot.
     */
    private fun ConfigStore.isFetchSuperseded(candidate: Config, fetchedAtElapsedRealtimeMs: Long): Boolean {
        val current = current
        val candidateRevision = candidate.configRevision?.takeIf { !it.isZero() }
        val currentRevision = current.revision?.takeIf { !it.isZero() }
        // For example, a candidate at version 4 against a current version of 5 is superseded. If
        // either revision is missing or zero, elapsed realtime decides instead: a fetch started at
        // 1000 ms loses to a snapshot fetched at 2000 ms.
        return if (candidateRevision != null && currentRevision != null) {
            candidateRevision.version < currentRevision.version || candidateRevision.isBehind(currentRevision)
        } else {
            fetchedAtElapsedRealtimeMs < current.fetchedAtElapsedRealtimeMs
        }
    }

    private suspend fun fetchFreshConfigBounded(url: String, forceTestMode: Boolean?): CXResult<Config> =
        try {
            // withTimeout throws TimeoutCancellationException after 26 000 ms. This is turned into
            // a NETWORK_TIMEOUT failure, so callers see a result instead of an exception.
            withTimeout(FETCH_TIMEOUT_MS) {
                fetchFreshConfig(url, forceTestMode)
            }
        } catch (error: TimeoutCancellationException) {
            logger.w("Config fetch exceeded ${FETCH_TIMEOUT_MS}ms; failing fast")
            CloudXErrorCode.NETWORK_TIMEOUT.toFailure(error.message, error)
        }

    // Read on every call, so a changed debug server applies to the next fetch.
    private fun resolveInitUrl(): String = CXDebugConfig.initServer.url

    private suspend fun fetchFreshConfig(url: String, forceTestMode: Boolean?): CXResult<Config> {
        // Every request from this service carries the same sessionId.
        val request = configRequestBuilder(sessionId, forceTestMode)
        return configApi.fetchConfig(
            appKey = appKey,
            request = request,
            initUrl = url,
        )
    }

    private fun syncTrustedClock(config: Config) {
        // A missing serverTimeMs only logs a warning; the clock keeps its previous state.
        config.serverTimeMs?.let {
            trustedClock.sync(it)
        } ?: logger.w("TrustedClock not synced: init response missing serverTimeMs")
    }

    companion object {
        private const val FETCH_TIMEOUT_MS = 26_000L

        /**
         * Builds the cache repository over ConfigCacheStore.instance and leaves the scope, API,
         * retry and time dependencies at their defaults.
         */
        fun create(
            appContext: Context,
            appKey: String,
            pluginVersion: String?,
            privacyService: PrivacyService,
            trustedClock: TrustedClock,
            debuggerTestModeRequest: DebuggerTestModeRequest,
        ): ConfigService = ConfigService(
            appContext = appContext,
            appKey = appKey,
            pluginVersion = pluginVersion,
            privacyService = privacyService,
            trustedClock = trustedClock,
            cacheRepository = CachedConfigRepository(ConfigCacheStore.instance(appContext)),
            debuggerTestModeRequest = debuggerTestModeRequest,
        )
    }
}
