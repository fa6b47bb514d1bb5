package io.cloudx.sdk.internal.telemetry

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
