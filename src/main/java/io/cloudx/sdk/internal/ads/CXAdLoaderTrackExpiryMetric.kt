package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/** Hands expiry metrics to [MetricsTelemetryTracker.track], leaving its live fields at their default. */
internal fun MetricsTelemetryTracker.expiryMetricSink(): (TelemetryMetric) -> Unit = this::track
