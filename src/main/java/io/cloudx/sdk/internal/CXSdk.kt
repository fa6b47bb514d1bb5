package io.cloudx.sdk.internal

import android.content.Context
import android.util.Log
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.FillInventoryFlushHooks
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.AppForeground
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.config.DEFAULT_BID_RESPONSE_TIMEOUT_MS
import io.cloudx.sdk.internal.connector.AdQualityConnectorResolver
import io.cloudx.sdk.internal.connector.AdRevenueConnectorResolver
import io.cloudx.sdk.internal.connector.IntegrationTelemetryResolver
import io.cloudx.sdk.internal.debugger.DebuggerTestModeRequest
import io.cloudx.sdk.internal.debugger.DebuggerTestModeStore
import io.cloudx.sdk.internal.initialization.InitRetrySchedule
import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.initialization.RetryBackoff
import io.cloudx.sdk.internal.initialization.RetryTriggers
import io.cloudx.sdk.internal.initialization.SystemRetryTriggers
import io.cloudx.sdk.internal.initialization.isTerminalInitError
import io.cloudx.sdk.internal.initialization.retryAfterMs
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Singleton: main SDK entry point
 */
internal class CXSdk(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("CXSdk"),
    private val initService: InitializationService = InitializationService(),
    private val telemetryMetricsCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
    private val ioDispatcher: CoroutineDispatcher = ThreadUtils.IODispatcher,
    private val mainDispatcher: CoroutineDispatcher = ThreadUtils.mainDispatcher,
    private val retryTriggersFactory: (Context) -> RetryTriggers = { SystemRetryTriggers(it) },
    private val retryDelayMs: (Int) -> Long = InitRetrySchedule::delayMs,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) {
    /** Consecutive thrown initializations that trip the panic brake. */
    internal class ThrownInitStreak {
        private var count = 0

        /** Record one attempt's thrown state; resets on a non-thrown attempt. Returns true once [LIMIT] is reached. */
        fun record(thrown: Throwable?): Boolean {
            // Examples: thrown, thrown, null gives 1, 2, 0, so the limit is never reached.
            count = if (thrown == null) 0 else count + 1
            return count >= LIMIT
        }

        companion object {
            const val LIMIT = 5
        }
    }

    // It serializes performInitialization, including the restart from
    // awaitOrRestartInitialization.
    internal val initMutex = Mutex() // Ensures only one initialize call at a time

    // init state
    private val _initState = MutableStateFlow<InitializationState>(InitializationState.Uninitialized)
    val initState: StateFlow<InitializationState> = _initState.asStateFlow()
    private val _initRetrying = MutableStateFlow(false)

    /**
     * True while an initialization failure is between retry attempts (an auto-retry is under way).
     * Cleared when an attempt ends in success, a terminal error, or cancellation.
     */
    val initRetrying: StateFlow<Boolean> = _initRetrying.asStateFlow()

    // Guards publication of the active SDK context and which initialization may publish it.
    private val lifecycleLock = Any()
    // These fields are read outside lifecycleLock in several places, which is why they are
    // volatile.
    @Volatile private var initGeneration: Long = 0L
    @Volatile private var activeConfigService: ConfigService? = null
    @Volatile private var activeBidTokenCoalescer: BidTokenCollectionCoalescer? = null
    @Volatile private var fillInventoryFlushHooks: FillInventoryFlushHooks? = null
    @Volatile private var pendingInitRetry: RetryBackoff? = null

    /** The publisher's external mediators by name, handed in before [initialize]; the ad factories run them. */
    @Volatile var mediatorFactories: MediatorFactories = MediatorFactories.empty()

    /** Active context, or null when not initialized. */
    val sdkContext: CXSdkContext?
        get() = (initState.value as? InitializationState.Initialized)?.sdkContext

    /**
     * Reads config's bid timeout value, computing timeout for queued-load continuations.
     * Falls back to 10 seconds when the ad unit is not known.
     */
    fun queuedLoadTimeoutMs(adUnitId: String): Long =
        (activeConfigService?.resolvedConfig?.adUnits?.get(adUnitId)?.bidResponseTimeoutMillis ?: DEFAULT_BID_RESPONSE_TIMEOUT_MS).toLong()

    fun initialize(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
    ) {
        try {
            // The application context is used so that no Activity passed by the caller is kept
            // alive.
            AppForeground.install(context.applicationContext)
        } catch (e: LinkageError) {
            runCatching { Log.w("CloudX", "Skipped a startup warm-up", e) }
        }
        warmUpDeviceSignals(context.applicationContext)
        // Any failure of the main-thread install is swallowed, so initialize() continues.
        runCatching { ThreadUtils.runOnMain(AppBackgroundLatch::install) }

        // Only the caller that moves the state from Uninitialized to Initializing runs an
        // initialization. Every other call while one is running or finished goes to
        // awaitOrRestartInitialization, so the listener of every call is still answered.
        val claimedInit = _initState.compareAndSet(InitializationState.Uninitialized, InitializationState.Initializing)
        if (!claimedInit) {
            // A repeated initialize() cuts short a pending retry wait.
            pendingInitRetry?.retryNow()
        }
        // initialize() returns at once. All waiting and every listener callback happen in this
        // coroutine.
        scope.launch {
            if (!claimedInit) {
                awaitOrRestartInitialization(context.applicationContext, configuration, listener)
                return@launch
            }
            initMutex.withLock {
                performInitialization(context.applicationContext, configuration, listener)
            }
        }
    }

    /**
     * For a call that did not claim initialization: waits for the running one to settle, then
     * reports success or starts a new initialization if the state was reset meanwhile.
     */
    private suspend fun awaitOrRestartInitialization(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
    ) {
        while (true) {
            // The loop exists because the compareAndSet below can lose to another waiting call.
            // The loser waits again for that call's attempt to settle. The Initializing branch
            // cannot match after this filter and only keeps the when exhaustive.
            when (val state = initState.first { it !is InitializationState.Initializing }) {
                is InitializationState.Initialized -> {
                    notifyListener { listener?.onInitialized(state.configuration) }
                    return
                }
                InitializationState.Uninitialized -> {
                    if (_initState.compareAndSet(InitializationState.Uninitialized, InitializationState.Initializing)) {
                        logger.i("Restarting initialization after state reset")
                        initMutex.withLock {
                            performInitialization(context, configuration, listener)
                        }
                        return
                    }
                }
                is InitializationState.Initializing -> Unit
            }
        }
    }

    private fun warmUpDeviceSignals(appContext: Context) {
        try {
            StartupWarm.onInitialize(appContext)
        } catch (e: LinkageError) {
            runCatching { Log.w("CloudX", "Skipped a startup warm-up", e) }
        }
    }

    private suspend fun performInitialization(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
    ) {
        if (configuration.appKey.isBlank()) {
            logger.e("App key is blank or empty")
            // The state goes back to Uninitialized so a later initialize() with a valid key can
            // claim it. A blank key is never retried.
            _initState.value = InitializationState.Uninitialized
            notifyListener { listener?.onInitializationFailed(CloudXErrorCode.INVALID_APP_KEY.toCloudXError()) }
            return
        }

        // Stamp every attempt of this sequence so stale completions can't overwrite a newer one.
        val myGeneration: Long = synchronized(lifecycleLock) { ++initGeneration }

        // The whole sequence is timed, including retry waits.
        val sequenceStart = timeSource.markNow()

        val debuggerTestModeRequest = DebuggerTestModeRequest { DebuggerTestModeStore.instanceIfPresent(context) }

        // Retry state persists across attempts and is created lazily on the first retryable failure.
        var retryBackoff: RetryBackoff? = null

        val thrownStreak = ThrownInitStreak()
        try {
            while (true) {
                // A null result means success, a terminal failure or a superseded attempt. All
                // three end the sequence.
                val attemptError = runInitAttempt(context, configuration, listener, myGeneration, debuggerTestModeRequest, sequenceStart, thrownStreak) ?: break
                val backoff = retryBackoff ?: RetryBackoff(retryTriggersFactory(context), retryDelayMs).also {
                    retryBackoff = it
                    pendingInitRetry = it // lets a repeated initialize() trigger an immediate retry
                }
                // This is set before the wait, so initRetrying reads true for the whole backoff.
                _initRetrying.value = true
                // Suspends until the next attempt is due.
                backoff.awaitNextAttempt(attemptError.retryAfterMs())
            }
        } finally {
            _initRetrying.value = false
            retryBackoff?.let {
                // The pending backoff is cleared only if it is still this sequence's own, so one
                // installed later is left in place.
                if (pendingInitRetry === it) pendingInitRetry = null
                it.stop()
            }
        }
    }

    /**
     * One attempt: initialize the context, then either publish Initialized (success), notify
     * failure and bail (terminal), or return the error so [performInitialization] auto-retries.
     * Returns null as well when the attempt was superseded by a newer generation.
     */
    private suspend fun runInitAttempt(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
        myGeneration: Long,
        debuggerTestModeRequest: DebuggerTestModeRequest,
        sequenceStart: TimeMark,
        thrownStreak: ThrownInitStreak,
    ): CloudXError? {
        val owned = OwnedInitServices(myGeneration)
        val result = try {
            initializeSdkContext(context, configuration, owned, debuggerTestModeRequest)
        } catch (e: CancellationException) {
            // Only the current generation resets the state. After deinitialize() the generation
            // has already moved on and the state is already Uninitialized.
            if (myGeneration == initGeneration) {
                _initState.value = InitializationState.Uninitialized
            }
            releaseOwnedBidTokenCoalescer(owned)
            owned.retireThrownTracker()
            throw e
        }

        if (myGeneration != initGeneration) {
            val outcome = if (result.isSuccess) "success" else "failure"
            logger.i("Discarding stale initialization $outcome (generation $myGeneration, current $initGeneration)")
            result.successOrNull()?.discard()
            releaseOwnedBidTokenCoalescer(owned)
            owned.retireThrownTracker()
            return null
        }

        val error = result.failureOrNull()
        // Only attempts where initialization threw an exception count towards the streak.
        val thrownPanic = error != null && thrownStreak.record(owned.thrown)

        if (thrownPanic) {
            logger.e("CloudX SDK initialization threw ${ThrownInitStreak.LIMIT} times in a row; giving up")
        }

        // A non-terminal failure is retried unless the thrown streak just reached its limit.
        if (error != null && !error.isTerminalInitError() && !thrownPanic) {
            logger.w("CloudX SDK initialization attempt failed; retrying: ${error.formattedMessage}", error.cause)
            // A retry drops this attempt's tracker and coalescer first, because the next attempt
            // publishes new ones.
            owned.retireThrownTracker()
            releaseBidTokenCoalescer()
            return error
        }

        // SdkInit telemetry is sent once per sequence, on success or terminal failure, never for
        // an attempt that is retried.
        val durationMs = sequenceStart.elapsedNow().inWholeMilliseconds
        trackSdkInit(durationMs, error)
        if (error != null) {
            // Only a terminal failure detaches the tracker here. A successful context keeps it.
            telemetryMetricsCollector.detachTracker(false)
            owned.retireThrownTracker()
        }

        when (result) {
            is CXResult.Success -> {
                val createdContext = result.value
                logger.i("CloudX SDK initialization succeeded in ${durationMs}ms")
                withContext(ioDispatcher) {
                    AdQualityConnectorResolver.resolveAndRegister(metricsTelemetryTracker = createdContext.metricsTelemetryTracker)
                }
                // The withContext above suspends, so deinitialize() may have run meanwhile. The
                // generation is checked again under the lock, and the return leaves runInitAttempt
                // through the inline lambda.
                val initialized = synchronized(lifecycleLock) {
                    if (myGeneration != initGeneration) {
                        createdContext.discard()
                        return null
                    }
                    createdContext.activate()
                    endInitRetrySequence()
                    InitializationState.Initialized(createdContext).also { _initState.value = it }
                }
                // The listener is called after the lock is released and on the main dispatcher.
                notifyListener { listener?.onInitialized(initialized.configuration) }

                // Flush hooks and background refresh start only after the state is Initialized and
                // the listener has been notified.
                val hooks = FillInventoryFlushHooks(context)
                hooks.start()
                fillInventoryFlushHooks = hooks
                createdContext.configService.startBackgroundRefresh()
                withContext(ioDispatcher) {
                    AdRevenueConnectorResolver.resolveAndRegister(metricsTelemetryTracker = createdContext.metricsTelemetryTracker)
                    IntegrationTelemetryResolver.resolveAndAttach(createdContext.eventTelemetryTracker)
                }
            }
            is CXResult.Failure -> {
                val failure = result.error
                logger.e("CloudX SDK initialization failed: ${failure.formattedMessage}", failure.cause)
                endInitRetrySequence()
                // Resetting to Uninitialized lets the next initialize() start a fresh sequence
                // instead of only waiting.
                _initState.value = InitializationState.Uninitialized
                releaseBidTokenCoalescer()
                notifyListener { listener?.onInitializationFailed(failure) }
            }
        }
        return null
    }

    /** Clears the in-flight marker across every non-retry return. */
    private fun endInitRetrySequence() {
        _initRetrying.value = false
        pendingInitRetry = null
    }

    /** Runs a listener callback on the main dispatcher. */
    private suspend fun notifyListener(block: () -> Unit) {
        withContext(mainDispatcher) { block() }
    }

    /**
     * Builds the SDK context on the IO dispatcher. Each service is published only while [owned]'s
     * generation is current; a stale one is canceled. A thrown exception is returned as a
     * [CXResult.Failure] and kept in [OwnedInitServices.thrown].
     */
    private suspend fun initializeSdkContext(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        owned: OwnedInitServices,
        debuggerTestModeRequest: DebuggerTestModeRequest,
    ): CXResult<CXSdkContext> {
        var built: CXSdkContext? = null
        try {
            return withContext(ioDispatcher) {
                initService.initialize(
                    context,
                    configuration.appKey,
                    configuration.pluginVersion,
                    { service ->
                        if (!publishIfCurrent(owned) { activeConfigService = service }) {
                            service.cancel()
                        }
                    },
                    { coalescer ->
                        owned.bidTokenCoalescer = coalescer
                        if (!publishIfCurrent(owned) { activeBidTokenCoalescer = coalescer }) {
                            coalescer.cancel()
                        }
                    },
                    debuggerTestModeRequest,
                    { retire -> owned.retireTracker = retire },
                ).also { built = it.successOrNull() }
            }
        } catch (e: CancellationException) {
            // withContext can throw CancellationException even after its block has finished, so a
            // context that was already built is discarded here rather than left active.
            built?.discard()
            throw e
        } catch (e: Exception) {
            built?.discard()
            // The exception is kept so the thrown streak can count this attempt.
            owned.thrown = e
            return toFailure(e.toCloudXError())
        }
    }

    /** Reports SDK initialization telemetry directly to the active collector. `error` is the
     *  terminal failure, or null on success. */
    private fun trackSdkInit(durationMs: Long, error: CloudXError? = null) {
        telemetryMetricsCollector.track(TelemetryMetric.SdkInit(durationMs = durationMs, error = error?.toTelemetryError()))
    }

    fun deinitialize() = synchronized(lifecycleLock) {
        logger.i("Deinitializing SDK")

        // Bumping the generation first makes every later publishIfCurrent and generation check in
        // a running attempt fail. Its services are then canceled or discarded rather than
        // republished after this teardown.
        initGeneration++ // supersede any in-flight init before tearing anything down
        sdkContext?.waterfallStartCoordinator?.invalidate()
        // Only the children are canceled, so the scope stays usable for a later initialize().
        scope.coroutineContext.cancelChildren()
        sdkContext?.discard()

        // Cancel pending signal warm-ups.
        try {
            CXDeviceSignalWarmUp.cancelPending()
        } catch (e: LinkageError) {
            runCatching { Log.w("CloudX", "Skipped a startup warm-up", e) }
        }
        try {
            StartupWarm.onDeinitialize()
        } catch (e: LinkageError) {
            runCatching { Log.w("CloudX", "Skipped a startup warm-up", e) }
        }

        // During an init still in flight, the published service can differ from the one held by
        // sdkContext, so both are canceled.
        activeConfigService?.cancel()
        sdkContext?.configService?.cancel()
        // The same applies to the published coalescer and the one held by sdkContext.
        releaseBidTokenCoalescer()
        sdkContext?.bidTokenCoalescer?.cancel()
        CXLogger.resetHandlers()
        sdkContext?.metricsTelemetryTracker?.stop()
        telemetryMetricsCollector.detachTracker()
        sdkContext?.privacyForwarder?.stopListening()
        ManualPrivacyState.clear()

        // Stop FillInventory lifecycle triggers; the next initialize() re-arms them.
        fillInventoryFlushHooks?.stop()
        fillInventoryFlushHooks = null

        AdUnitCoordinators.clearAll()

        _initRetrying.value = false
        _initState.value = InitializationState.Uninitialized

        activeConfigService = null
    }

    private fun releaseBidTokenCoalescer() {
        activeBidTokenCoalescer?.cancel()
        activeBidTokenCoalescer = null
    }

    /**
     * Unlike [releaseBidTokenCoalescer], this cancels only the orphan published by the matching
     * init attempt. Comparing identity (`===`) against the active one means a superseding init's
     * coalescer is left untouched; `deinitialize()` still sweeps whichever is active.
     */
    private fun releaseOwnedBidTokenCoalescer(owned: OwnedInitServices) {
        val published = owned.bidTokenCoalescer ?: return
        // The cancel runs outside the lock. Only the identity check and clearing happen under
        // lifecycleLock.
        published.cancel()
        synchronized(lifecycleLock) {
            if (activeBidTokenCoalescer === published) {
                activeBidTokenCoalescer = null
            }
        }
    }

    /** Runs [publish] under the lock only if [owned] still belongs to the current generation. */
    private inline fun publishIfCurrent(owned: OwnedInitServices, publish: () -> Unit): Boolean = synchronized(lifecycleLock) {
        // The comparison and the publish happen under one lock, so deinitialize() cannot bump the
        // generation in between.
        if (owned.generation != initGeneration) {
            false
        } else {
            publish()
            true
        }
    }

    private class OwnedInitServices(val generation: Long) {
        @Volatile var bidTokenCoalescer: BidTokenCollectionCoalescer? = null

        // Handed over by the initialization service; retires the tracker of this attempt.
        @Volatile var retireTracker: (() -> Unit)? = null

        // Exception thrown by this attempt's initialization, if any.
        @Volatile var thrown: Exception? = null

        fun retireThrownTracker() {
            // The hook is cleared before it is called, so repeated calls on the same attempt run
            // it at most once.
            val retire = retireTracker
            if (retire != null) {
                retireTracker = null
                retire()
            }
        }
    }

    private val logger = CXLogger.forComponent("CXSdk")

    /** SDK singleton */
    companion object {
        // Kotlin's default lazy is synchronized, so only one instance is ever created.
        private val _instance = lazy { CXSdk() }

        /** Singleton instance of CXSdk */
        val instance: CXSdk get() = _instance.value

        // Returns the instance only if it was already created.
        internal val instanceOrNull: CXSdk? get() = if (_instance.isInitialized()) _instance.value else null
    }
}
