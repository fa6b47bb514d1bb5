package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Collects [TelemetryMetric]s and delivers them to a [MetricsTelemetryTracker].
 *
 * ### Producer lifecycle
 *
 * [TelemetryMetricsCollector] is a process-wide singleton ([instance]). Components push
 * telemetry through it at any time via [track].
 *
 * ### Consumer lifecycle
 *
 * The downstream consumer is a [MetricsTelemetryTracker]:
 * - [attachTracker] flushes buffered metrics to the tracker and wires later events through.
 * - [detachTracker] unsets the tracker; later metrics are buffered until the next attach.
 * - [retireTracker] stops the tracker and flushes it in the background.
 *
 * ### Threading
 *
 * All access to [tracker] and [pendingMetrics] happens inside coroutines launched on [scope]
 * (default: [ThreadUtils.createMainScope] under [MAIN_SCOPE_NAME]).
 *
 * ### Overflow Semantics
 *
 * While no tracker is attached, up to [maxPendingMetrics] metrics are buffered. Further
 * metrics are dropped and a warning is logged.
 *
 * ### Live field stamping at call time
 *
 * [liveFields] is read once per [track] call on the caller thread, before the coroutine
 * launches, so the stamp reflects the state at call time.
 */
internal class TelemetryMetricsCollector(
    private val scope: CoroutineScope = ThreadUtils.createMainScope(MAIN_SCOPE_NAME),
    private val maxPendingMetrics: Int = MAX_PENDING_METRICS,
    private val liveFields: () -> LiveTelemetryFields = LiveTelemetryFields.Companion::read,
) {

    private var tracker: MetricsTelemetryTracker? = null
    private val pendingMetrics = mutableListOf<Pair<TelemetryMetric, LiveTelemetryFields>>()

    private val logger = CXLogger.forComponent(COMPONENT_NAME)

    /** Add a metric. It is sent to the attached tracker or buffered until one attaches. */
    fun track(metric: TelemetryMetric) {
        // Stamp live fields on the caller thread, before launching.
        val stampedFields = liveFields()
        // Everything that touches tracker or pendingMetrics runs inside coroutines on scope, so no
        // lock guards them here. The stamp was already taken on the caller thread, so a metric
        // that waits in the buffer keeps its call-time fields.
        scope.launch {
            // Copied into a local because tracker is a mutable property, so it can't be smart-cast
            // after the null check.
            val nullableTracker = tracker
            if (nullableTracker != null) {
                nullableTracker.track(metric, stampedFields)
            } else if (pendingMetrics.size < maxPendingMetrics) {
                pendingMetrics.add(metric to stampedFields)
            } else {
                logger.w("Metrics queue full, dropping metric: ${metric.name}")
            }
        }
    }

    fun attachTracker(metricsTelemetryTracker: MetricsTelemetryTracker) {
        scope.launch {
            // Flush buffered metrics with their captured stamps.
            pendingMetrics.forEach { (metric, capturedFields) ->
                metricsTelemetryTracker.track(metric, capturedFields)
            }
            // The buffer is flushed and cleared before tracker is set, inside the same coroutine.
            // A second attach replaces the first tracker without stopping it.
            pendingMetrics.clear()
            tracker = metricsTelemetryTracker
        }
    }

    /**
     * By default, metrics still buffered are discarded. Pass false to keep them for the next
     * attach.
     */
    fun detachTracker(clearPending: Boolean = true) {
        scope.launch {
            tracker = null
            if (clearPending) {
                pendingMetrics.clear()
            }
        }
    }

    /**
     * Retire a [MetricsTelemetryTracker].
     *
     * [MetricsTelemetryTracker.stop] is called synchronously. Then, on [scope], the tracker is
     * cleared if it is still the attached one, and [MetricsTelemetryTracker.flushInBackground]
     * is called.
     */
    fun retireTracker(metricsTelemetryTracker: MetricsTelemetryTracker) {
        // stop runs on the caller thread before the launched work below. Track coroutines launched
        // earlier can still hand metrics to this tracker after it has stopped.
        metricsTelemetryTracker.stop()
        scope.launch {
            // The identity check means retiring a tracker that has already been replaced leaves
            // the newer one attached.
            if (tracker === metricsTelemetryTracker) {
                tracker = null
            }
            // This runs whether or not the tracker was the attached one.
            metricsTelemetryTracker.flushInBackground()
        }
    }

    companion object {

        private const val COMPONENT_NAME = "TelemetryMetricsCollector"
        private const val MAIN_SCOPE_NAME = "TelemetryMetricsCollector"
        private const val MAX_PENDING_METRICS = 100

        /**
         * Created on first access, with the default main scope and buffer limit.
         */
        val instance: TelemetryMetricsCollector by lazy { TelemetryMetricsCollector() }
    }
}
