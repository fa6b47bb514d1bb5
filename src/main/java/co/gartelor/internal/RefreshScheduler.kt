package co.gartelor.internal

import co.gartelor.sdk.api.GartelorLogLevel
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.error
import co.gartelor.sdk.api.info
import co.gartelor.sdk.api.verbose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Coordinates the periodic send timer, batch-size-triggered flushing, and the
 * on-disk event queue.
 */
internal class RefreshScheduler(
    private val scope: CoroutineScope,
    private val store: TrackingEventsStore,
    internal val httpRequester: HttpRequester,
    internal val linkingStrategyManager: LinkingStrategyManager,
    internal val logger: GartelorLogger,
) {
    private var periodicJob: Job? = null
    private val flushMutex = Mutex()
    /**
     * sendMutex guards periodicJob, so start and stop cannot interleave.
     */
    private val sendMutex = Mutex()

    /**
     * Starts the periodic background flush loop.
     *
     * Idempotent — a no-op if the loop is already running.
     */
    suspend fun startPeriodicSending() {
        sendMutex.withLock {
            if (periodicJob?.isActive == true) return
            logger.info(TAG, "Periodic event sending started")
            periodicJob =
                scope.launch {
                    while (true) {
                        // Waits a full interval before the first flush. Seconds become
                        // milliseconds, so 30 gives 30000.
                        delay(BATCH_INTERVAL_SECONDS * 1000L)
                        flush(trigger = "timer")
                    }
                }
        }
    }

    /** Cancels the periodic flush loop. */
    suspend fun stopPeriodicSending() =
        sendMutex.withLock {
            logger.info(TAG, "Periodic event sending stopped")
            periodicJob?.cancel()
            periodicJob = null
        }

    /**
     * Appends one raw event to the queue and persists it.
     *
     * After persisting, if the queue reaches [BATCH_SIZE_THRESHOLD] we fire an
     * immediate flush. Errors are logged but not rethrown.
     */
    @OptIn(ExperimentalTime::class)
    suspend fun enqueueEvent(
        eventName: String,
        eventProperties: JsonObject,
    ) {
        val updated =
            store.read { state ->
                state.copy(
                    events =
                        state.events +
                            JsonObject(
                                mapOf(
                                    "eventType" to JsonPrimitive(eventName),
                                    "createdAt" to JsonPrimitive(Clock.System.now().toString()),
                                    "eventProperties" to eventProperties,
                                ),
                            ),
                )
            }.getOrElse { error ->
                logger.error(TAG, "Failed to enqueue event $eventName: $error")
                // If the event was not stored, no flush is triggered.
                return
            }
        val queueSize = updated.events.size
        logger.verbose(TAG, "Event added: $eventName, payload=$eventProperties")

        // Uses >= rather than ==, so every enqueue at 30 or more events launches a flush.
        // Overlapping ones are dropped by tryLock.
        if (queueSize >= BATCH_SIZE_THRESHOLD) {
            logger.debug(TAG, "Batch size threshold reached ($queueSize >= $BATCH_SIZE_THRESHOLD), triggering send")
            // The flush is launched on scope, so enqueueing never waits on the network.
            scope.launch { flush(trigger = "batch-size") }
        }
    }

    /**
     * Drains the current queue in chunks of [MAX_BATCH_SIZE] and sends each
     * chunk. After a successful send the chunk is removed from the store; on
     * the first failure the remaining events stay queued.
     *
     * Serialized via [flushMutex]; concurrent calls are dropped (non-blocking lock).
     */
    suspend fun flush(trigger: String) {
        // tryLock does not wait. A second trigger while a flush runs is dropped rather than
        // queued.
        if (!flushMutex.tryLock()) {
            logger.verbose(TAG, "Flush skipped – already in progress")
            return
        }
        try {
            // Reads the queue once. Events enqueued during this flush sit behind it and wait for a
            // later flush.
            val queuedEvents = store.fileStore.readInBackground().events
            if (queuedEvents.isEmpty()) {
                logger.verbose(TAG, "Flush skipped – queue is empty")
                return
            }

            // For example, 250 events become chunks of 100, 100 and 50.
            val chunks = queuedEvents.chunked(MAX_BATCH_SIZE)
            logger.debug(TAG, "Sending ${queuedEvents.size} event(s) in chunks of $MAX_BATCH_SIZE (trigger: $trigger)")

            for (chunk in chunks) {
                val body = HttpRequester.json.encodeToString(TrackingEventsRequest.serializer(), TrackingEventsRequest(chunk))
                val result = CoroutineRunner.run { httpRequester.post("/events/", body) }
                val error = result.exceptionOrNull()
                if (error != null) {
                    logger.log(
                        if (error is ApiException) GartelorLogLevel.WARNING else GartelorLogLevel.ERROR,
                        TAG,
                        "Failed to send chunk of ${chunk.size} event(s): $error",
                    )
                    // Stops at the first failed chunk, so it and all later chunks stay queued in
                    // order for the next flush.
                    return
                }

                logger.debug(TAG, "Successfully sent ${chunk.size} event(s)")
                // Drops from the head by count, assuming the sent events are still first.
                // enqueueEvent only appends to the tail, and flushMutex keeps flushes from
                // overlapping.
                store.read { state ->
                    state.copy(events = state.events.drop(chunk.size))
                }.getOrElse { writeError ->
                    logger.error(TAG, "Failed to persist post-send queue rewrite: $writeError")
                    // If this rewrite fails after a successful send, those events stay queued and
                    // the next flush sends them again.
                    return
                }
            }
        } finally {
            // The finally block releases the lock on every path, including early returns and
            // cancellation.
            flushMutex.unlock()
        }
    }

    companion object {
        private const val TAG = "Gartelor.Tracking"
        private const val MAX_BATCH_SIZE = 100
        private const val BATCH_SIZE_THRESHOLD = 30
        private const val BATCH_INTERVAL_SECONDS = 30
    }
}
