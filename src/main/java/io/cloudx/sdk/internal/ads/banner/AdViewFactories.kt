package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.bid.ContextBidSignalsProvider
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/**
 * The banner, MREC and native factories of one initialized session, with what their ads share:
 * session metrics, realized prices and the impressions of orchestrations.
 */
internal class AdViewFactories(context: Context, sdkContext: CXSdkContext) {
    private val appContext = context.applicationContext
    private val readiness = sdkContext.adapterReadiness
    private val timeProvider = TimeProviderService()
    private val sessionMetricsTracker = SessionMetricsTracker()
    private val realizedPriceFeed = RealizedPriceFeed()
    private val impressions = OrchestratorImpressionRegistry()

    /** Waits for the network's adapter init; a network whose init never started has nothing to wait for. */
    private val awaitInit: suspend (AdNetwork) -> AdapterInitOutcome = { network ->
        if (!readiness.isStarted(network)) {
            AdapterInitOutcome(0L, false)
        } else {
            val start = timeProvider.uptimeMillis()
            readiness.awaitInitConcluded(network)
            AdapterInitOutcome(timeProvider.uptimeMillis() - start, readiness.isFailed(network))
        }
    }

    val adViews = AdViewManagerFactory(
        appKey = sdkContext.configuration.appKey,
        configStore = sdkContext.configStore,
        adapterFactories = sdkContext.adapterFactories,
        sessionMetricsTracker = sessionMetricsTracker,
        eventTelemetryTracker = sdkContext.eventTelemetryTracker,
        metricsTelemetryTracker = sdkContext.metricsTelemetryTracker,
        bidSignalsProvider = ContextBidSignalsProvider(appContext),
        bidTokenRefiller = null,
        realizedPriceFeed = realizedPriceFeed,
        waterfallStartCoordinator = sdkContext.waterfallStartCoordinator,
        currentAdapterReady = readiness::isReady,
        currentAdapterInitFailed = readiness::isFailed,
        awaitAdapterInitConcluded = awaitInit,
        configSignalSink = sdkContext.auctionConfigSignalHandler,
        orchestratorImpressionRegistry = impressions,
    )

    val natives = NativeManagerFactory(
        context = appContext,
        appKey = sdkContext.configuration.appKey,
        configStore = sdkContext.configStore,
        adapterFactories = sdkContext.adapterFactories,
        sessionMetricsTracker = sessionMetricsTracker,
        eventTelemetryTracker = sdkContext.eventTelemetryTracker,
        metricsTelemetryTracker = sdkContext.metricsTelemetryTracker,
        bidSignalsProvider = ContextBidSignalsProvider(appContext),
        bidTokenRefiller = null,
        realizedPriceFeed = realizedPriceFeed,
        awaitAdapterInitConcluded = awaitInit,
        currentAdapterInitFailed = readiness::isFailed,
        timeProvider = timeProvider,
        configSignalSink = sdkContext.auctionConfigSignalHandler,
        orchestratorImpressionRegistry = impressions,
    )

    companion object {
        @Volatile
        private var current: Pair<CXSdkContext, AdViewFactories>? = null

        /** The factories of [sdkContext], built once per session. */
        fun of(context: Context, sdkContext: CXSdkContext): AdViewFactories = synchronized(this) {
            current?.takeIf { it.first === sdkContext }?.second
                ?: AdViewFactories(context, sdkContext).also { current = sdkContext to it }
        }
    }
}
