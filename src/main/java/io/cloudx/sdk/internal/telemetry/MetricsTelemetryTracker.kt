package io.cloudx.sdk.internal.telemetry

import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.processLifecycleEvents
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import io.cloudx.sdk.internal.wire.v2.forTelemetry
import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Batches telemetry metrics in memory and flushes them to the first-party metrics
 * endpoint on a timer, on `ON_STOP`, and explicitly after an ad expires.
 *
 * Each flush is one `POST <endpointUrl>` per distinct config payload in the batch, carrying a `sdk` block
 * + one top-level key per metric name (e.g. `"AppLifecycleTransition": [...]`).
 *
 * Sampling:
 * - Metrics whose name has no entry in the config are skipped at [track] time.
 * - The global gate and then the per-metric gate are both rolled at [track] time, once per metric.
 */
internal class MetricsTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    @Volatile private var configPayload: String,
    endpointUrl: String?,
    private val api: MetricsTelemetryApi,
    config: TelemetryMetricsConfig = TelemetryMetricsConfig(),
    private val trustedClock: TrustedClock,
    private val random: Random = Random.Default,
    internal val scope: CoroutineScope = ThreadUtils.createIOScope("MetricsTelemetryTracker"),
    private val appLifecycleEvents: Flow<Lifecycle.Event>? = null,
    private val liveFields: () -> LiveTelemetryFields = LiveTelemetryFields::read,
) {
    // `@Volatile`: written by updateConfig(), read by the flush coroutines without `loopLock`.
    @Volatile
    private var config: TelemetryMetricsConfig = config

    // `@Volatile` — read on every flush coroutine and in track(), written in updateEndpoint().
    @Volatile
    private var endpointUrl: String? = endpointUrl

    @Volatile
    private var sendJob: Job? = null

    @Volatile
    private var lifecycleJob: Job? = null

    /** Set by [stop]; [updateEndpoint] becomes a no-op once true. */
    private var stopped = false

    private class QueueEntry(
        val header: JSONObject,
        val metric: TelemetryMetric,

        /**
         * The `configTelemetryPayload` value in effect when this metric was captured — grouped on at flush so a config
         * refresh mid-batch still carries each event's own payload rather than whichever one is current at flush time.
         * Flush omits the field when this is empty.
         */
        val configPayload: String,
    )

    // Unbounded deque, bounded live at enqueue time via config.maxQueueSize (drop-oldest).
    private val queue = ArrayDeque<QueueEntry>()

    /**
     * Guards start/stop only. The queue is guarded by `this`, so enqueue and flush never wait on
     * loop start-up or shutdown.
     */
    private val loopLock = Any()
    private val logger = CXLogger.forComponent("MetricsTelemetryTracker")

    init {
        /**
         * With no endpoint yet, the loops start on the first non-null updateEndpoint().
         */
        if (endpointUrl != null) startLoops()
    }

    fun updatePayload(configPayload: String) {
        this.configPayload = configPayload
    }

    fun updateConfig(config: TelemetryMetricsConfig) {
        this.config = config
    }

    fun updateEndpoint(endpointUrl: String?) =
        synchronized(loopLock) {
            if (!stopped) {
                // Setting null leaves the loops running. track() then drops metrics and flush()
                // returns early.
                this.endpointUrl = endpointUrl
                if (endpointUrl != null) {
                    // startLoops' own `sendJob == null` guard makes a repeat delivery a no-op.
                    startLoops()
                }
            }
        }

    private fun startLoops() {
        // `sendJob == null` + the `stopped` check are the idempotence guard: combined with `synchronized`
        // against `stop()`, they prevent two racing first-deliveries from running concurrent timers/collectors
        // and prevent an orphaned loop from spinning after `stop()`.
        synchronized(loopLock) {
            // A non-null sendJob means the loops are running. Both loops are only ever assigned
            // together under loopLock, so checking sendJob alone covers lifecycleJob too.
            if (stopped || sendJob != null) return
            logger.d(
                "Starting metrics tracker " +
                    "(interval=${config.sendIntervalSeconds}s, maxQueue=${config.maxQueueSize}, " +
                    "sampleRate=${config.sampleRate}, metrics=${config.metrics.keys})",
            )
            sendJob =
                scope.launch {
                    while (isActive) {
                        // Reads config on every iteration. A new sendIntervalSeconds applies once
                        // the current delay ends, and the first flush comes one full interval
                        // after start.
                        delay(config.sendIntervalSeconds.toDuration(DurationUnit.SECONDS))
                        flush()
                    }
                }
            // Falls back to the process lifecycle events when none were injected.
            val events = appLifecycleEvents ?: processLifecycleEvents()
            // ON_START/ON_STOP bracket the app-backgrounded interval; the return to foreground is only tracked
            // for an ON_START seen after a prior ON_STOP.
            lifecycleJob =
                scope.launch {
                    // Local to this collector, so the ON_START delivered at launch, before any
                    // ON_STOP, is not reported as a foreground transition.
                    var sawBackground = false
                    events.collect { event ->
                        when (event) {
                            Lifecycle.Event.ON_STOP -> {
                                sawBackground = true
                                // Goes through track(), so endpoint, config entry and sampling can
                                // still drop this event.
                                track(TelemetryMetric.AppLifecycleTransition(isForeground = false))
                                // Best-effort flush of queued metrics while the process is still alive,
                                // launched on the tracker's own scope.
                                scope.launch { flush() }
                            }
                            Lifecycle.Event.ON_START ->
                                if (sawBackground) {
                                    track(TelemetryMetric.AppLifecycleTransition(isForeground = true))
                                }

                            else -> {}
                        }
                    }
                }
        }
    }

    /**
     * Records [metric] into the in-memory batch.
     *
     * [recorded] is the caller's synchronous live-context capture ([LiveTelemetryFields.read], taken at the capture
     * site so a later-dispatching metric keeps the state it saw). `null` → captured here.
     * A metric whose name has no configured entry is skipped; otherwise it is sampled and then enqueued.
     */
    fun track(
        metric: TelemetryMetric,
        recorded: LiveTelemetryFields? = null,
    ) {
        // No endpoint = telemetry not yet set up; drop rather than queue-and-replay forever.
        if (endpointUrl == null) return
        val metricConfig = config.metrics[metric.name]
        if (metricConfig == null) {
            logger.v("Skipping ${metric.name} (not in config)")
            return
        }
        if (!rollSampling(metric.name, metricConfig)) return

        enqueue(metric, recorded ?: liveFields())
    }

    // === Sampling ===============================================================

    /** Global gate, then the per-metric gate, applied per metric at [track]. */
    private fun rollSampling(
        name: String,
        metricConfig: TelemetryMetricConfig,
    ): Boolean {
        // nextDouble() is in [0, 1), so a draw above the rate drops the metric, keeping it with
        // probability ≈ rate. A rate of 1.0 or more skips the roll and uses no random draw. The
        // per-metric roll only runs if the global gate passed: global 0.5 with per-metric 0.2
        // keeps about 0.5 × 0.2 = 0.1 of events.
        if (config.sampleRate < 1.0 && random.nextDouble() > config.sampleRate) {
            logger.v("Sampled out $name (global gate)")
            return false
        }
        if (metricConfig.sampleRate < 1.0 && random.nextDouble() > metricConfig.sampleRate) {
            logger.v("Sampled out $name (per-metric gate)")
            return false
        }
        return true
    }

    // === Queue ==================================================================

    private fun enqueue(
        metric: TelemetryMetric,
        recorded: LiveTelemetryFields,
    ) {
        // dispatchTime is when the metric occurred; dispatchTimeExp is the trusted-clock time when
        // it was enqueued.
        val header =
            newTelemetryHeader(
                eventId = randomUUID(),
                dispatchTime = metric.timestamp,
                dispatchTimeExp = trustedClock.now(),
            )
        // Stamp live context in at record-time — the value the caller captured when the metric occurred.
        recorded.putInto(header)

        // The metric's own origin payload, if any; otherwise the current baseline payload.
        val originPayload = metric.originConfigPayload()

        // The payload is fixed here. updatePayload() only affects metrics enqueued after it.
        val entry = QueueEntry(header, metric, originPayload ?: configPayload)
        synchronized(this) {
            // Coerce to >=1 so set-to-0 = "send every metric now".
            while (queue.size >= config.maxQueueSize.coerceAtLeast(1)) {
                val dropped = queue.removeFirst()
                logger.d("Queue full, dropped oldest metric: ${dropped.metric.name}")
            }
            queue.addLast(entry)
            logger.v("Queued ${metric.name} (queue size: ${queue.size})")
        }

        // Expired ads and deferred expired-ad reloads are flushed right away.
        val isTerminal =
            metric is TelemetryMetric.AdExpired ||
                (
                    metric is TelemetryMetric.ExpiredAdReload &&
                        metric.outcome == TelemetryMetric.ExpiredAdReload.Outcome.Deferred
                )
        // Runs asynchronously; the caller does not wait for the send.
        if (isTerminal) {
            scope.launch { flush() }
        }
    }

    // === Loops & Flush ==========================================================

    fun stop() =
        synchronized(loopLock) {
            // Mark stopped FIRST so a racing updateEndpoint() short-circuits — it can't start a loop whose stop already ran.
            stopped = true
            logger.d("Stopping metrics tracker")
            // Cancels only the loops. The queue is kept, and track()/flush() still work because
            // endpointUrl is not cleared.
            sendJob?.cancel()
            sendJob = null
            lifecycleJob?.cancel()
            lifecycleJob = null
        }

    /**
     * Schedules a best-effort flush of queued metrics on the tracker's own [scope]. A process killed before
     * [flush] completes loses the queued metrics.
     */
    fun flushInBackground() {
        scope.launch { flush() }
    }

    internal suspend fun flush() {
        // A null endpoint returns before the queue is touched, so queued metrics wait for a later
        // flush.
        val endpoint = endpointUrl ?: return

        val snapshot =
            synchronized(this) {
                // Snapshot and clear under the lock, so two concurrent flushes never send the same
                // entry. The POSTs run outside the lock, and a failed POST is only logged; its
                // entries are not re-queued.
                val buffered = queue.toList()
                queue.clear()
                if (buffered.isNotEmpty()) {
                    logger.d("Flush started: ${buffered.size} metrics in ${buffered.distinctBy { it.configPayload }.size} groups")
                }
                buffered
            }

        if (snapshot.isEmpty()) return

        // One POST per distinct configTelemetryPayload value in the batch. Each POST carries the `sdk` block,
        // this group's configTelemetryPayload (omitted when empty), + one top-level key per metric name.
        for ((payload, payloadGroup) in snapshot.groupBy { it.configPayload }) {
            // groupBy keeps first-appearance order, so groups are posted in the order their first
            // metric was queued. Each group gets a fresh body.
            val sequence = JSONObject()

            // sdk block in its telemetry form.
            sequence.put("sdk", sdkBlockProvider.create().forTelemetry().toJson())

            // This group's config payload, omitted when empty.
            if (payload.isNotEmpty()) sequence.put("configTelemetryPayload", payload)

            // One top-level key per metric name → JSON array. Each event carries the metric's own JSON
            // (TelemetryMetric.toJson) + the header, so each event self-describes.
            for ((name, metricGroup) in payloadGroup.groupBy { it.metric.name }) {
                // Within one name, events keep their enqueue order.
                val arr = JSONArray()
                metricGroup.forEach { entry ->
                    val eventJson = entry.metric.toJson()
                    eventJson.put("header", entry.header)
                    arr.put(eventJson)
                }
                sequence.put(name, arr)
            }

            logger.d("Flushing ${payloadGroup.size} metrics")

            // POSTs run one after another; a failed group does not stop the remaining groups.
            when (val result = api.post(endpoint, sequence)) {
                is CXResult.Success -> logger.d("Successfully sent ${payloadGroup.size} metrics (first-party)")
                is CXResult.Failure -> logger.w("First-party metrics send failed: ${result.error.formattedMessage}")
            }
        }
    }
}

/**
 * Returns the config payload of the auction the metric belongs to, if any.
 * For [TelemetryMetric.MethodLoad] it falls back to the metric's own config payload.
 */
private fun TelemetryMetric.originConfigPayload(): String? = when (this) {
    is TelemetryMetric.MethodLoad -> auction?.configPayload ?: configPayload
    is TelemetryMetric.MethodShow -> auction?.configPayload
    is TelemetryMetric.AdExpired -> auction?.configPayload
    is TelemetryMetric.ExpiredAdReload -> auction?.configPayload
    is TelemetryMetric.FillDeposited -> auction.configPayload
    is TelemetryMetric.FillAdopted -> auction.configPayload
    is TelemetryMetric.FillExpiredUncommitted -> auction.configPayload
    is TelemetryMetric.AdapterDestroyed -> auction.configPayload
    is TelemetryMetric.BidRequest -> auction?.configPayload
    is TelemetryMetric.AdapterLoad -> auction.configPayload
    is TelemetryMetric.AdapterImpressionBeforeLoad -> auction.configPayload
    is TelemetryMetric.AdapterVisible -> auction?.configPayload
    is TelemetryMetric.AdapterClose -> auction?.configPayload
    is TelemetryMetric.AdapterError -> auction.configPayload
    is TelemetryMetric.ShowRecovery -> auction?.configPayload
    is TelemetryMetric.ShowStallRecovered -> auction?.configPayload
    is TelemetryMetric.CachedBidReused -> auction?.configPayload
    is TelemetryMetric.CachedBidDropped -> auction?.configPayload
    else -> null
}
