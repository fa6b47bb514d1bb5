package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.LossReason
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.toCloudXError

/**
 * Shared expiry instrumentation.
 *
 * [reportBidExpiryLoss] emits an EXPIRED loss, [reportBidExpiryMetric] emits an AdExpired
 * metric, and [reportBidExpiry] composes both.
 */

internal fun reportBidExpiry(
    eventTelemetryTracker: EventTelemetryTracker,
    trackMetric: (TelemetryMetric) -> Unit,
    auction: TelemetryAuctionContext,
    auctionPayload: String,
    bidPayload: String,
    source: TelemetryMetric.AdExpired.Source,
    heldSince: BackgroundMark,
    mediatorAttemptPayload: String = "",
) {
    // The loss is tracked before the metric. If trackLoss throws, no AdExpired metric is emitted.
    // Both records receive the same auction and payloads.
    reportBidExpiryLoss(
        eventTelemetryTracker,
        auction,
        auctionPayload,
        bidPayload,
        mediatorAttemptPayload,
    )
    reportBidExpiryMetric(
        trackMetric,
        auction,
        auctionPayload,
        bidPayload,
        source,
        heldSince,
        mediatorAttemptPayload,
    )
}

/**
 * Reason and error are fixed to EXPIRED and ADAPTER_AD_EXPIRED. Callers cannot pass a different
 * error.
 */
internal fun reportBidExpiryLoss(
    eventTelemetryTracker: EventTelemetryTracker,
    auction: TelemetryAuctionContext,
    auctionPayload: String,
    bidPayload: String,
    mediatorAttemptPayload: String = "",
) {
    eventTelemetryTracker.trackLoss(
        auction = auction,
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        reason = LossReason.EXPIRED,
        error = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(),
        mediatorAttemptPayload = mediatorAttemptPayload,
    )
}

/**
 * Usable on its own when the loss was already reported, so the metric is emitted without a second
 * EXPIRED loss.
 */
internal fun reportBidExpiryMetric(
    trackMetric: (TelemetryMetric) -> Unit,
    auction: TelemetryAuctionContext,
    auctionPayload: String,
    bidPayload: String,
    source: TelemetryMetric.AdExpired.Source,
    heldSince: BackgroundMark,
    mediatorAttemptPayload: String = "",
) {
    // backgroundTimeMs is read from AppBackgroundLatch against heldSince at the moment this runs,
    // so calling later yields a different value: 0 when the app stayed in the foreground since the
    // mark, null when it left it (for an unknown time) or its state wasn't known.
    trackMetric(
        TelemetryMetric.AdExpired(
            auction = auction,
            auctionPayload = auctionPayload,
            mediatorAttemptPayload = mediatorAttemptPayload,
            bidPayload = bidPayload,
            backgroundTimeMs = AppBackgroundLatch.foregroundedSince(heldSince)?.takeIf { it }?.let { 0L },
            source = source,
        ),
    )
}
