package io.cloudx.sdk.internal.ads

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAdContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.toRealizedRevenue
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Follows one loaded ad through its impression, clicks, reward, errors and destroy, for telemetry:
 * the first impression is counted once, and a destroy is reported once with its reason.
 */
internal class AdLifecycleTracker(
    private val context: AdLifecycleTrackingContext,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val realizedPriceFeed: RealizedPriceFeed?,
) {
    private val logger = CXLogger.forComponent("AdLifecycleTracker")
    private val impressed = AtomicBoolean(false)
    private val destroyed = AtomicBoolean(false)

    /** True once the ad's first impression was tracked. */
    val didFireImpression: Boolean get() = impressed.get()

    private val adContext = TelemetryAdContext(
        context.telemetry, context.auctionPayload, context.bidPayload, context.mediatorAttemptPayload,
    )

    /** The first impression is posted, with what it earned (the network's realized revenue, if any). */
    fun trackImpression(placement: String?, customData: String?, extraInfo: Bundle? = null) {
        if (!impressed.compareAndSet(false, true)) return
        logger.d("Impression of ${context.telemetry.auctionId} at ${placement.orEmpty()}")
        realizedPriceFeed?.onImpression(context.telemetry, extraInfo)
        eventTelemetryTracker.trackImpression(adContext, placement, customData)
        val realized = toRealizedRevenue(extraInfo)
        eventTelemetryTracker.trackAdRevenue(adContext, placement, customData, realized?.revenueUsd, realized?.precision)
    }

    /** An impression the network reported before the ad finished loading. */
    fun trackImpressionBeforeLoad(placement: String?, customData: String?) {
        metricsTelemetryTracker.track(TelemetryMetric.AdapterImpressionBeforeLoad(context.telemetry))
    }

    fun trackClick(placement: String?, customData: String?, extraInfo: Bundle? = null) {
        logger.d("Click on ${context.telemetry.auctionId} at ${placement.orEmpty()}")
        eventTelemetryTracker.trackClick(adContext, placement, customData)
    }

    fun trackReward(placement: String?, customData: String?, reward: CloudXReward) =
        eventTelemetryTracker.trackReward(adContext, placement, customData, reward.label, reward.amount)

    fun trackError(error: CloudXError) {
        metricsTelemetryTracker.track(TelemetryMetric.AdapterError(context.telemetry, error.toTelemetryError()))
    }

    fun trackDestroyed(reason: String) {
        if (!destroyed.compareAndSet(false, true)) return
        metricsTelemetryTracker.track(TelemetryMetric.AdapterDestroyed(context.telemetry, reason))
    }
}
