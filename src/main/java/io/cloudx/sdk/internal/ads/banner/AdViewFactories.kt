/*
 * Builds the banner/MREC and native manager factories for one SDK session. Both are wired to
 * SessionAdShared.of, so they share the session's metrics tracker, price feed, impression registry
 * and adapter-init wait with the fullscreen ads. One instance is cached per CXSdkContext, compared
 * by identity, and a new context builds a new set.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.ads.SessionAdShared
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.bid.ContextBidSignalsProvider

/**
 * The banner, MREC and native factories of one initialized session, with the parts that all the
 * session's ads share.
 */
internal class AdViewFactories(context: Context, sdkContext: CXSdkContext) {
    /**
     * The application context is used, so no Activity passed in is held by these session-long
     * factories.
     */
    private val appContext = context.applicationContext
    private val shared = SessionAdShared.of(sdkContext)
    private val readiness = shared.readiness
    private val timeProvider = shared.timeProvider
    private val sessionMetricsTracker = shared.sessionMetricsTracker
    private val realizedPriceFeed = shared.realizedPriceFeed
    private val impressions = shared.impressions
    private val awaitInit = shared.awaitInit

    /**
     * Unlike the natives factory below, the ad-view factory receives no context or time provider.
     * Each factory gets its own ContextBidSignalsProvider over the application context.
     */
    val adViews = AdViewManagerFactory(
        appKey = sdkContext.configuration.appKey,
        configStore = sdkContext.configStore,
        adapterFactories = sdkContext.adapterFactories,
        sessionMetricsTracker = sessionMetricsTracker,
        eventTelemetryTracker = sdkContext.eventTelemetryTracker,
        metricsTelemetryTracker = sdkContext.metricsTelemetryTracker,
        bidSignalsProvider = ContextBidSignalsProvider(appContext),
        mediatorFactories = shared.mediatorFactories,
        bidTokenRefiller = null,
        realizedPriceFeed = realizedPriceFeed,
        waterfallStartCoordinator = sdkContext.waterfallStartCoordinator,
        currentAdapterReady = readiness::isReady,
        currentAdapterInitFailed = readiness::isFailed,
        awaitAdapterInitConcluded = awaitInit,
        configSignalSink = sdkContext.auctionConfigSignalHandler,
        orchestratorImpressionRegistry = impressions,
    )

    /**
     * Native ads get neither the waterfall start coordinator nor the current-adapter-ready check
     * that ad views receive.
     */
    val natives = NativeManagerFactory(
        context = appContext,
        appKey = sdkContext.configuration.appKey,
        configStore = sdkContext.configStore,
        adapterFactories = sdkContext.adapterFactories,
        sessionMetricsTracker = sessionMetricsTracker,
        eventTelemetryTracker = sdkContext.eventTelemetryTracker,
        metricsTelemetryTracker = sdkContext.metricsTelemetryTracker,
        bidSignalsProvider = ContextBidSignalsProvider(appContext),
        mediatorFactories = shared.mediatorFactories,
        bidTokenRefiller = null,
        realizedPriceFeed = realizedPriceFeed,
        awaitAdapterInitConcluded = awaitInit,
        currentAdapterInitFailed = readiness::isFailed,
        timeProvider = timeProvider,
        configSignalSink = sdkContext.auctionConfigSignalHandler,
        orchestratorImpressionRegistry = impressions,
    )

    companion object {
        // Only the latest session's factories are held; a call with another context replaces them.
        @Volatile
        private var current: Pair<CXSdkContext, AdViewFactories>? = null

        /** The factories of [sdkContext], built once per session. */
        fun of(context: Context, sdkContext: CXSdkContext): AdViewFactories = synchronized(this) {
            // The identity check and the store run under one lock, so concurrent first calls get
            // one instance.
            current?.takeIf { it.first === sdkContext }?.second
                ?: AdViewFactories(context, sdkContext).also { current = sdkContext to it }
        }
    }
}
