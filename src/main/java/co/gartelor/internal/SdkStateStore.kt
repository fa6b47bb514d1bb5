package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.api.GartelorFeature
import co.gartelor.sdk.api.GartelorLogLevel
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.GartelorProgress
import co.gartelor.sdk.api.GartelorSdkPlatform
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.info
import co.gartelor.sdk.api.verbose
import co.gartelor.sdk.api.warning
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class SdkStateStore(
    private val scope: CoroutineScope,
    internal val accountId: String?,
    private val startRequestFactory: RequestFactory,
    internal val credentialStore: CachedStore,
    private val defaultPollingIntervalSeconds: Int,
    private val eventTracker: RefreshScheduler,
    featureFlags: Set<GartelorFeature>,
    private val sdkPlatform: GartelorSdkPlatform,
    private val progressHolder: ProgressHolder,
    internal val logger: GartelorLogger,
) {
    /**
     * At most one coroutine runs on this dispatcher at a time, so the unlocked counters, token and
     * report sets are never touched from two threads at once. Coroutines can still interleave at
     * suspension points.
     */
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    private var pollingJob: Job? = null
    private var pollingActive = false
    internal var restored = false

    /** The message stream token the next fetch continues from; null means bootstrap. */
    internal var pollToken: String? = null

    /**
     * Refusals in a row (status codes other than 429 and 5xx). At [STALE_TOKEN_THRESHOLD] the
     * token is forgotten so the next poll bootstraps a fresh one.
     */
    private var staleTokenFailures = 0

    /**
     * How many fetches in a row failed. There is no count cutoff - [nextPollDelaySeconds]
     * backs off by it and the SDK keeps polling.
     */
    private var consecutiveFailures = 0

    /**
     * Failure telemetry is rate-limited: each of the dropped categories is reported once per
     * process, and at most [DROP_TELEMETRY_CAP] reports are sent at all (beyond the budget the
     * drops are only logged).
     */
    private var dropTelemetrySent = 0

    private val stateMutex = Mutex()

    internal val wakeMutex = Mutex()

    /** Guards applying fetch results and the token; [close] waits for it. */
    private val fetchMutex = Mutex()

    @Volatile internal var closed = false

    @Volatile internal var flags: Set<GartelorFeature> = featureFlags

    /** Currencies the player carries that this SDK does not support - announced once each. */
    private val reportedCurrencies = mutableSetOf<String>()

    /** Dropped-message categories already reported: each is reported once. */
    private val reportedOpaqueTypes = mutableSetOf<String>()
    private val reportedUnsupportedActions = mutableSetOf<String>()
    private val reportedMalformedCauses = mutableSetOf<String>()

    @Volatile
    private var currentIntervalSeconds: Int =
        defaultPollingIntervalSeconds.coerceAtMost(MAX_POLLING_INTERVAL_SECONDS)

    /**
     * Stops polling and seals the poller. Waits for any in-flight fetch result to be applied
     * first. Idempotent; after it, starts are ignored.
     */
    suspend fun close() {
        // Taking fetchMutex before stateMutex makes close wait for a batch being applied; once
        // closed is set, later applies see it and stand down without touching the token.
        fetchMutex.withLock {
            stateMutex.withLock {
                if (closed) return
                closed = true
                pollingActive = false
                logger.info(LOG_TAG, "Poller closed")
                pollingJob?.cancel()
                pollingJob = null
            }
        }
    }

    /**
     * Restores the message stream token so the first poll after a process restart resumes
     * where the previous one left off.
     */
    private suspend fun restoreFromStore() {
        if (restored) return
        // An empty stored token means there is none.
        val storedToken = credentialStore.store.readInBackground().messagesToken.ifEmpty { null }
        pollToken = storedToken
        restored = true
        logger.debug(LOG_TAG, "Message stream token restored from preferences")
    }

    /**
     * Fetches outside the timer: stops the timer loop, drains on the serial dispatcher and
     * restarts the timer afterwards if it was running.
     */
    suspend fun suspendPolling() {
        if (closed) return
        val restart: Boolean
        stateMutex.withLock {
            val job = pollingJob
            // Only a timer that was running is restarted; a stopped poller stays stopped.
            restart = job?.isActive == true
            pollingJob = null
            job?.cancel()
        }
        try {
            withContext(dispatcher) {
                pollingLoop()
            }
        } finally {
            // Outside the lock: restartTimer takes the same one. Only a live poller restarts.
            if (restart) {
                // Launched on the scope so the restart still happens when the caller was
                // cancelled. A suspending call in this finally would throw in that case.
                scope.launch { restartTimer() }
            }
        }
    }

    /** Persists the polling flag. */
    suspend fun persistPollingFlag(enabled: Boolean) {
        credentialStore.load { it.copy(notificationPollingEnabled = enabled) }.onFailure { e ->
            logger.warning(LOG_TAG, "Failed to persist polling flag=$enabled: $e")
        }
    }

    /** Reads the persisted polling flag. */
    suspend fun isPollingEnabled(): Boolean = credentialStore.store.readInBackground().notificationPollingEnabled

    /**
     * Runs one poll: fetches with the current token and applies the batch. Returns true only
     * when the token advanced, so the caller may keep draining.
     */
    private suspend fun pollOnce(): Boolean {
        val token = pollToken
        val result = requestBatch(token)
        val error = result.exceptionOrNull()
        if (error != null) {
            fetchMutex.withLock {
                // Stand down quietly when the poller was stopped or the account changed.
                if (!currentCoroutineContext().isActive || closed || accountId != Gartelor.currentAccountId) return false
                consecutiveFailures++
                handleFetchError(error)
                logger.log(
                    if (error is TransientFetchException) GartelorLogLevel.WARNING else GartelorLogLevel.ERROR,
                    LOG_TAG,
                    "Polling fetch failed (failure #$consecutiveFailures, next in ${nextPollDelaySeconds()}s): $error",
                )
                // Transient failures are only logged; every other failure also reaches the app's
                // error callback.
                if (error !is TransientFetchException) {
                    Gartelor.invokeOnError(toGartelorError(error))
                }
            }
            return false
        }
        val batch = result.getOrThrow()
        // Reset before the stand-down check below, so a success counts even when its batch is then
        // dropped.
        consecutiveFailures = 0
        staleTokenFailures = 0
        val pendingTelemetry = mutableListOf<JsonEvent>()
        val progressed = fetchMutex.withLock {
            // A stood-down batch is discarded without advancing the token, so the next poll
            // fetches the same messages again.
            if (!currentCoroutineContext().isActive || closed || accountId != Gartelor.currentAccountId) {
                logger.warning(LOG_TAG, "Messages dropped - poller stood down during polling")
                return@withLock false
            }
            if (batch.skipped.isNotEmpty())
                dropped(batch.skipped)?.let { pendingTelemetry.add(it) }
            if (batch.unsupportedCurrencies.isNotEmpty())
                unsupportedCurrencyNotice(batch.unsupportedCurrencies)
                    ?.let { pendingTelemetry.add(it) }
            applyProgress(batch.snapshots)
            // An unchanged token means nothing new. Callbacks are skipped and false ends the
            // drain, though progress snapshots above were still applied.
            if (batch.next == token) return@withLock false
            // Callbacks run before the token advances and is persisted. If the process dies in
            // between, the batch is fetched and delivered again rather than lost.
            dispatchBatch(batch)
            pollToken = batch.next
            // A null token is stored as empty, which restoreFromStore reads back as null.
            credentialStore.load { it.copy(messagesToken = batch.next) }.onFailure { e ->
                logger.warning(LOG_TAG, "Failed to persist advanced token: $e")
            }
            true
        }
        // Telemetry is enqueued after fetchMutex is released, so close is not held up by it.
        for (event in pendingTelemetry) {
            eventTracker.enqueueEvent(event.eventName, event.buildPayload())
        }
        return progressed
    }

    private suspend fun requestBatch(token: String?): Result<MessagesBatch> =
        LinkMessagesLambda(this, token)()

    /** The request factory the message requests go through. */
    internal val messageStore get() = startRequestFactory

    /** Whether a message stream token is held (restored or advanced). */
    fun hasToken(): Boolean = pollToken != null

    /** Resumes the polling timer when polling is enabled in the preferences. */
    suspend fun startSession() {
        if (isPollingEnabled()) startPeriodicSending()
    }

    suspend fun startPeriodicSending() {
        stateMutex.withLock {
            pollingActive = true
            if (closed) {
                logger.debug(LOG_TAG, "Start ignored - poller closed")
                return
            }
            if (pollingJob?.isActive == true) {
                logger.debug(LOG_TAG, "Polling already active, skipping start")
                return
            }
            // Resetting here makes the first delay after a start the plain interval.
            consecutiveFailures = 0
            logger.info(LOG_TAG, "Polling started (interval=${currentIntervalSeconds}s)")

            // The timer loop runs on the serial dispatcher.
            pollingJob = scope.launch(dispatcher) {
                while (isActive) {
                    pollingLoop()
                    // The delay is read after each drain, so it reflects failures from that drain.
                    delay(nextPollDelaySeconds() * 1000L)
                }
            }
        }
    }

    suspend fun stopPolling() {
        stateMutex.withLock {
            pollingActive = false
            logger.info(LOG_TAG, "Polling stopped")
            pollingJob?.cancel()
            pollingJob = null
        }
    }

    /**
     * Applies the server's next interval, or the default when the server omitted it. Floor
     * violations are ignored (keep the current value, loudly); above-ceiling values are used
     * clamped to the ceiling.
     */
    fun applyServerInterval(interval: Int?) {
        // Zero or negative intervals keep the current value. Only null falls back to the default.
        if (interval != null && interval < MIN_POLLING_INTERVAL_SECONDS) {
            logger.warning(LOG_TAG,
                "Server polling interval of ${interval}s is below the floor - keeping ${currentIntervalSeconds}s",
            )
            return
        }
        val next = interval ?: defaultPollingIntervalSeconds
        if (next > MAX_POLLING_INTERVAL_SECONDS) {
            logger.warning(LOG_TAG,
                "Polling interval of ${next}s is above the ceiling - using ${MAX_POLLING_INTERVAL_SECONDS}s",
            )
        }
        // E.g. a server value of 7200 is used as 3600.
        currentIntervalSeconds = next.coerceAtMost(MAX_POLLING_INTERVAL_SECONDS)
        logger.info(LOG_TAG, "Polling interval set to ${currentIntervalSeconds}s")
    }

    /**
     * Counts refusals - a status code other than 429 and 5xx. Anything else resets the count.
     * After [STALE_TOKEN_THRESHOLD] refusals in a row the token is forgotten, the progress
     * cleared and the next poll bootstraps.
     */
    private suspend fun handleFetchError(e: Throwable) {
        val refusedStatus = (e as? GartelorError.ApiError)?.statusCode
        // Errors without a status code, such as network failures, are not refusals and reset the
        // count just like 429 and 5xx.
        if (refusedStatus == null || refusedStatus == 429 || refusedStatus in 500..599) {
            staleTokenFailures = 0
            return
        }
        staleTokenFailures++
        if (staleTokenFailures < STALE_TOKEN_THRESHOLD || pollToken == null) return
        if (closed) return // never erase the token once closed
        logger.warning(LOG_TAG,
            "Token refused ${staleTokenFailures}x - forgetting it, next poll bootstraps",
        )
        // The token is cleared in memory and the progress dropped before the empty token is
        // persisted.
        pollToken = null
        clearProgress()
        credentialStore.load { it.copy(messagesToken = pollToken.orEmpty()) }.onFailure { w ->
            logger.warning(LOG_TAG, "Failed to persist forgotten token: $w")
        }
        staleTokenFailures = 0
    }

    /**
     * Hands the batch to the app callbacks. Grants the app rejects are not reported as
     * delivered, and delivery is not reported on Unity.
     */
    private suspend fun dispatchBatch(batch: MessagesBatch) {
        if (batch.notifications.isNotEmpty()) {
            logger.verbose(LOG_TAG, "Received ${batch.notifications.size} notification(s)")
            Gartelor.invokeOnNotifications(batch.notifications)
            eventTracker.enqueueEvent(
                "link_notifications_receive",
                NotificationsReceive(ArrayList(batch.notifications.map { it.id })).buildPayload(),
            )
        }
        if (batch.grants.isNotEmpty()) {
            logger.verbose(LOG_TAG, "Received ${batch.grants.size} reward grant(s)")
            // filter invokes the app callback for every grant first; only grants it returns true
            // for get a delivered event.
            for (grant in batch.grants.filter { Gartelor.invokeOnInGameRewardGrantRequested(it) }) {
                if (sdkPlatform != GartelorSdkPlatform.UNITY_ANDROID) {
                    eventTracker.enqueueEvent(
                        "link_in_game_reward_grant_delivered",
                        buildJsonObject { put("grant_id", grant.id) },
                    )
                }
            }
        }
        for (completion in batch.taskCompletions) Gartelor.invokeOnTaskCompleted(completion)
        for (change in batch.balanceChanges) Gartelor.invokeOnBalanceChanged(change)
    }

    /** Logs the dropped messages and builds a report for the categories not reported yet. */
    private fun dropped(list: List<DroppedMessage>): MessagesDroppedEvent? {
        val unknownTypes = list.asSequence().filterIsInstance<UnknownType>().map { it.type }.toList()
        val unsupportedActions = list.asSequence().filterIsInstance<UnsupportedAction>().map { it.type }.toList()
        val featureDisabled = list.count { it is FeatureDisabled }
        val malformedCauses = list.asSequence().filterIsInstance<InvalidEventError>()
            .map { it.message ?: "unreadable" }.toList()
        logger.warning(LOG_TAG,
            "Dropped ${list.size} message(s): unknown types $unknownTypes, unsupported actions " +
                    "$unsupportedActions, malformed $malformedCauses, feature disabled $featureDisabled",
        )
        // One report per category, once per process - new categories still get one each.
        val newUnknownTypes = unknownTypes.distinct().sorted().filterNot { it in reportedOpaqueTypes }
        val newUnsupportedActions =
            unsupportedActions.distinct().sorted().filterNot { it in reportedUnsupportedActions }
        val newMalformedCauses =
            malformedCauses.distinct().sorted().filterNot { it in reportedMalformedCauses }
        if (newUnknownTypes.isEmpty() && newUnsupportedActions.isEmpty() && newMalformedCauses.isEmpty()) return null
        // Categories are marked reported even when the budget below is spent, so they are never
        // reported later.
        reportedOpaqueTypes += newUnknownTypes
        reportedUnsupportedActions += newUnsupportedActions
        reportedMalformedCauses += newMalformedCauses
        // With a cap of 5, the sixth and later new-category reports return null and are only
        // logged.
        if (dropTelemetrySent >= DROP_TELEMETRY_CAP) return null
        dropTelemetrySent++
        if (dropTelemetrySent == DROP_TELEMETRY_CAP) {
            logger.debug(LOG_TAG, "Drop telemetry budget of $DROP_TELEMETRY_CAP report(s) spent - logging only from here")
        }
        return MessagesDroppedEvent(ArrayList(newUnknownTypes), ArrayList(newUnsupportedActions), ArrayList(newMalformedCauses))
    }

    /** Reports each currency not previously announced this process that [unsupported] newly names. */
    private fun unsupportedCurrencyNotice(unsupported: Set<String>): CurrencyFallback? {
        val newCurrencies = unsupported - reportedCurrencies
        if (newCurrencies.isEmpty()) return null
        logger.warning(LOG_TAG,
            "Player currency ${newCurrencies} is not supported by this SDK version - showing the USD value instead",
        )
        // At most five currencies are reported in total; later ones are only logged.
        val slots = 5 - reportedCurrencies.size
        reportedCurrencies += newCurrencies
        if (slots <= 0) return null
        return CurrencyFallback(newCurrencies.sorted().take(slots))
    }

    /** Clears the installed progress together with the forgotten token. */
    internal suspend fun clearProgress() {
        // Nothing is announced when no progress was installed.
        if (progressHolder.progress == null) return
        progressHolder.progress = null
        logger.verbose(LOG_TAG, "Progress cleared with the message stream token")
        Gartelor.invokeOnProgressUpdated(null)
    }

    /**
     * Applies each snapshot iff strictly newer than the installed one. A snapshot whose
     * timestamp cannot be read, or an installed one whose timestamp cannot be read, is
     * applied unconditionally.
     */
    private suspend fun applyProgress(snapshots: List<GartelorProgress>) {
        for (progress in snapshots) {
            val installed = progressHolder.progress
            if (installed != null) {
                val incomingTime = DateTimeNormalizer.normalizeTimestamp(progress.timestamp)
                if (incomingTime != null) {
                    val installedTime = DateTimeNormalizer.normalizeTimestamp(installed.timestamp)
                    // Equal timestamps are skipped. Each snapshot is compared with the one
                    // installed by the previous iteration, so an older snapshot later in the same
                    // batch does not overwrite a newer one.
                    if (installedTime != null && incomingTime <= installedTime) continue
                }
            }
            progressHolder.progress = progress
            logger.verbose(LOG_TAG, "Progress snapshot ${progress.id} applied")
            Gartelor.invokeOnProgressUpdated(progress)
        }
    }

    /**
     * Seconds until the next poll: the interval doubled per consecutive failure, capped at
     * the larger of 300s and the interval.
     */
    fun nextPollDelaySeconds(): Int {
        // With a 30s interval and 4 failures: 30, 60, 120, 240, 480, capped at 300. With a 600s
        // interval the cap is 600 and the delay never grows.
        val max = maxOf(300, currentIntervalSeconds)
        var delaySeconds = currentIntervalSeconds
        for (i in 0 until consecutiveFailures) {
            // Stopping once the cap is reached keeps the doubling from overflowing however many
            // failures pile up.
            if (delaySeconds >= max) return max
            delaySeconds *= 2
        }
        return minOf(delaySeconds, max)
    }

    /** Restarts the timer loop after a manual fetch under [stateMutex]. */
    internal suspend fun restartTimer() {
        stateMutex.withLock {
            // A stopPolling or close during the manual fetch leaves pollingActive false or closed
            // true, so the timer is not restarted.
            if (closed || !pollingActive) return
            if (pollingJob?.isActive == true) return
            logger.info(LOG_TAG, "Polling timer restarted after manual fetch")
            pollingJob = scope.launch(dispatcher) {
                while (isActive) {
                    pollingLoop()
                    delay(nextPollDelaySeconds() * 1000L)
                }
            }
        }
    }

    /**
     * Drains the backlog: restores the token, then polls while the token keeps advancing, at
     * most [DRAIN_BUDGET] requests; the next poll continues where this one stopped.
     */
    internal suspend fun pollingLoop() {
        restoreFromStore()
        var requests = 0
        while (true) {
            // At most DRAIN_BUDGET fetches run per drain; the rest of the backlog waits for the
            // next tick.
            if (requests >= DRAIN_BUDGET) {
                logger.warning(LOG_TAG, "Drain budget of $DRAIN_BUDGET request(s) exhausted - stopping, next poll continues")
                return
            }
            requests++
            if (!pollOnce()) return
        }
    }

    private companion object {
        const val LOG_TAG = "Gartelor.Poll"
        const val MIN_POLLING_INTERVAL_SECONDS = 1
        const val MAX_POLLING_INTERVAL_SECONDS = 3600
        const val STALE_TOKEN_THRESHOLD = 3
        const val DRAIN_BUDGET = 3
        const val DROP_TELEMETRY_CAP = 5
    }
}
