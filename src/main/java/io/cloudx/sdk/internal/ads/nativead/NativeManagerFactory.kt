/*
 * Builds one native ad manager per ad unit by wiring an auction coordinator, a bid-driven loader
 * and a load-plan router around trackers, a clock and a config store that the factory holds and
 * shares. createNativeManager first builds an AuctionCoordinator, then a CXAdLoader whose
 * createAdapter callback turns each winning bid into a NativeAdapterWrapper paired with its
 * CloudXAd. It then wraps that loader in a LoadPlanRouter, which can instead build an
 * OrchestratorAdLoader that runs mediator attempts. The network adapter is created later, when the
 * wrapper calls back into createAdapter with its listener. createAdapter and hasAdapterFor both
 * read the same nativeAds map and both accept the CloudX network without a lookup.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.bid.AuctionConfigSignalSink
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.createBidApi
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.mediator.LoadPlanRouter
import io.cloudx.sdk.internal.mediator.MediatorAdLifecycleTracker
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.MediatorNativeWrapperFactory
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/**
 * Holds the dependencies shared by every manager it builds. One instance can serve many ad units:
 * each call gets its own coordinator and loaders, while the trackers, clock, config store and
 * mediator wrapper factory are reused across them. The context and mediatorFactories arguments are
 * not stored as properties; they are only used while the fields below are initialised.
 */
internal class NativeManagerFactory(
    context: Context,
    private val appKey: String,
    private val configStore: ConfigStore,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    /**
     * Realized-price relay, threaded into each
     * [io.cloudx.sdk.internal.ads.AdLifecycleTracker] built by the [CXAdLoader].
     */
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    /**
     * Suspends until adapter init has concluded for [AdNetwork] and returns the outcome.
     */
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    /**
     * Synchronous "did init conclude-FAILED for [AdNetwork]" probe, without waiting.
     * The default returns false.
     */
    private val currentAdapterInitFailed: (AdNetwork) -> Boolean = { false },
    /** Shared clock; injectable for tests. */
    private val timeProvider: TimeProviderService = TimeProviderService(),
    // The post-auction bid-analytics sink (default = inert).
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.None,
    /** Mediator wiring; defaults to [MediatorFactories.empty]. */
    mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    /** Passed into each [MediatorAdLifecycleTracker]; may be null. */
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
) {

    // The application context is kept rather than the caller's context, so the bid API, renderer,
    // adapter params and notifier built here never hold a shorter-lived context such as an
    // Activity.
    private val appContext = context.applicationContext

    /** Builds the wrappers for mediator attempts. */
    private val mediatorWrapperFactory = MediatorNativeWrapperFactory(
        appContext = appContext,
        mediatorFactories = mediatorFactories,
        timeProvider = timeProvider,
    )

    /**
     * Creates a [NativeManager] for this ad unit. The placement and customData
     * flow into the emitted [CloudXAd] and into mediator attempts;
     * pubBidRequestExtrasProvider is threaded into the auction, and
     * adapterLocalExtrasProvider supplies adapter-bound locals beside the server
     * adapterExtras.
     */
    fun createNativeManager(
        adUnit: Config.AdUnit.Native,
        placementProvider: () -> String,
        customDataProvider: () -> String,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
        adapterLocalExtrasProvider: () -> Map<String, Any>,
    ): NativeManager {
        // A new coordinator is made on each call, so every native ad unit gets its own bid API
        // built from its own AdUnit config. The neftaServiceProvider here always yields null. The
        // snapshot provider is a lambda, so AuctionLoadSnapshot.from reads the config store each
        // time it is invoked, not once at creation.
        val coordinator = AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitCxName = adUnit.name,
            adType = AdType.Native,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaServiceProvider = { null },
            bidApi = createBidApi(
                appContext,
                configStore,
                adUnit,
                eventTelemetryTracker,
                configSignalSink,
            ),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
            auctionSnapshotProvider = { AuctionLoadSnapshot.from(configStore, adUnit.id, AdType.Native) },
        )

        // The createAdapter callback runs once per winning bid. It reads placement and custom data
        // at that moment, so a publisher change to either applies from the next win onward. It
        // then builds the CloudXAd, a fresh AdLifecycleTracker and the wrapper. The bid's TTL,
        // receipt time and the shared clock go to the wrapper unchanged. isCloudXWinner is true
        // only when the winning network is CloudX. The adapter is not built here: adapterProvider
        // runs createAdapter only when the wrapper invokes it with a listener, and it reads the
        // local extras at that time.
        val adLoader = CXAdLoader<NativeAdapterWrapper>(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = coordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = AdType.Native,
            sessionMetricsTracker = sessionMetricsTracker,
            createAdapter = { winningBidContext ->
                val placement = placementProvider()
                val ad = winningBidContext.toCloudXAd(AdType.Native.toCloudXAdFormat(), placement, customDataProvider())

                val adLifecycleTracker = AdLifecycleTracker(
                    context = winningBidContext.toAdLifecycleTrackingContext(),
                    sessionMetricsTracker = sessionMetricsTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    realizedPriceFeed = realizedPriceFeed,
                )

                val adapterWrapper = NativeAdapterWrapper(
                    cloudXAd = ad,
                    adLifecycleTracker = adLifecycleTracker,
                    bidPayload = winningBidContext.bidPayload,
                    isCloudXWinner = winningBidContext.bid.adNetwork == AdNetwork.CloudX,
                    effectiveTtl = winningBidContext.bid.effectiveTtl,
                    bidReceivedAtElapsedRealtime = winningBidContext.bidReceivedAtElapsedRealtime,
                    timeProvider = timeProvider,
                    adapterProvider = {
                        createAdapter(winningBidContext, adapterLocalExtrasProvider(), it)
                    },
                )

                LoadedAd(adapterWrapper, ad)
            },
            currentAdapterInitFailed = currentAdapterInitFailed,
            hasAdapter = ::hasAdapterFor,
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
            adLoadFallbackTimeoutMillis = adUnit.adLoadFallbackTimeoutMillis,
        )

        // LoadPlanRouter hands load plans to an OrchestratorAdLoader built from
        // the plan, and otherwise uses the bid-only loader.
        val plan = adUnit.loadPlan
        // NativeManager is given the router rather than the CXAdLoader directly. Inside
        // orchestratorAdLoaderProvider, plan is the lambda's own argument, not the adUnit.loadPlan
        // captured above, which goes separately into inlineConfigProvider. Every
        // OrchestratorAdLoader reuses the same CXAdLoader. Mediator wrappers read placement and
        // custom data per attempt, and each attempt gets its own MediatorAdLifecycleTracker.
        // Multi-ad sequencing is fixed to false for native units.
        return NativeManager(
            adUnitId = adUnit.id,
            adLoader = LoadPlanRouter(
                cxAdLoader = adLoader,
                snapshotProvider = { AuctionLoadSnapshot.from(configStore, adUnit.id, AdType.Native) },
                orchestratorAdLoaderProvider = { plan ->
                    OrchestratorAdLoader(
                        adUnitId = adUnit.id,
                        adUnitCxName = adUnit.name,
                        adType = AdType.Native,
                        loadPlan = plan,
                        cxAdLoader = adLoader,
                        wrapperFactory = { attempt, tracker ->
                            mediatorWrapperFactory.create(
                                sdkAdUnitId = adUnit.id,
                                attempt = attempt,
                                tracker = tracker,
                                placement = placementProvider(),
                                customData = customDataProvider(),
                            )
                        },
                        lifecycleTrackerFactory = { attemptContext, payload, outcome ->
                            MediatorAdLifecycleTracker(
                                attemptContext = attemptContext,
                                adType = AdType.Native,
                                sessionMetricsTracker = sessionMetricsTracker,
                                eventTelemetryTracker = eventTelemetryTracker,
                                metricsTelemetryTracker = metricsTelemetryTracker,
                                orchestratorImpressionRegistry = orchestratorImpressionRegistry,
                                mediatorAttemptPayload = payload,
                                orchestrationOutcome = outcome,
                            )
                        },
                        eventTelemetryTracker = eventTelemetryTracker,
                        timeProvider = timeProvider,
                        auctionSnapshotProvider = { AuctionLoadSnapshot.from(configStore, adUnit.id, AdType.Native) },
                    )
                },
                inlineConfigProvider = plan,
            ),
            notifier = BroadcastFillSourceNotifier(appContext),
            liveSettings = AdUnitLiveSettings.reader(configStore, adUnit, multiAdSequencedEnabled = false),
        )
    }

    /**
     * Creates the right [CloudXNativeAdAdapter] for [bidContext]. For the
     * `CloudX` sentinel the bid carries the native-asset data in `adm`; the
     * SDK renders it via [CloudXRendererNativeAdapter]. For real ad networks
     * dispatches to whatever [io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory]
     * is registered in `adapterFactories.nativeAds[network]`.
     */
    internal fun createAdapter(
        bidContext: BidContext,
        localExtras: Map<String, Any>,
        listener: io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener,
    ): CloudXNativeAdAdapter {
        // For CloudX bids the SDK renders the creative itself. The two preconditions stop a
        // misrouted bid before any rendering. A null creativeType makes requireNotNull throw
        // IllegalArgumentException. Any creativeType other than NATIVE makes check throw
        // IllegalStateException, with the type's name in the message.
        if (bidContext.bid.adNetwork == AdNetwork.CloudX) {
            // Bids without a creativeType are expected to be filtered at parse
            // time; only NATIVE creatives are renderable here.
            requireNotNull(bidContext.bid.creativeType) {
                "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
            }.let { ct ->
                check(ct == CreativeType.NATIVE) {
                    "CloudX ${ct.name} creative on a native placement -- not renderable"
                }
            }
            // The renderer receives the raw adm and a logger tagged with the ad unit. Its
            // telemetry context is built from the bid, the auction id, the auction payload and the
            // ad type string "Native".
            return CloudXRendererNativeAdapter(
                context = appContext,
                adm = bidContext.bid.adm,
                listener = listener,
                logger = CXLogger.forAdUnit("CloudXRendererNative", bidContext.adUnitId),
                telemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bid = bidContext.bid,
                        auctionId = bidContext.auctionId,
                        adType = AdType.Native.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                ),
            )
        }
        // Only non-CloudX networks reach this line. When no factory is registered for the network,
        // error throws IllegalStateException naming the network. hasAdapterFor returns false in
        // exactly that case, so the loader's hasAdapter check can keep such bids away from this
        // line.
        val factory = nativeFactoryFor(bidContext.bid.adNetwork) ?: error(
            "No native ad adapter factory registered for '${bidContext.bid.adNetwork.networkName}'. " +
                    "Ensure the ${bidContext.bid.adNetwork.networkName} adapter module is included as a " +
                    "dependency and registers a native ad factory."
        )
        // Server-side adapterExtras and publisher local extras are passed as separate maps. The
        // component label interpolates the AdNetwork value itself, whereas the error message above
        // uses networkName.
        val params = AdapterParamsFactory.createNativeParams(
            context = appContext,
            adUnitId = bidContext.adUnitId,
            adm = bidContext.bid.adm,
            serverExtras = bidContext.bid.adapterExtras,
            localExtras = localExtras,
            listener = listener,
            component = "${bidContext.bid.adNetwork}NativeAdapter"
        )
        // The factory's adapter is returned as is. The listener carried in params is the one the
        // wrapper passed in, so the adapter's callbacks reach that wrapper.
        return factory.create(params)
    }

    // Returns true for CloudX without a map lookup, because the SDK renders those bids itself. It
    // does not look at creativeType, so a CloudX bid with a non-NATIVE creative passes here and
    // only fails later, inside createAdapter.
    internal fun hasAdapterFor(bid: Bid): Boolean =
        bid.adNetwork == AdNetwork.CloudX || nativeFactoryFor(bid.adNetwork) != null

    // Returns null when the adapterFactories.nativeAds map has no entry for the network. Both
    // createAdapter and hasAdapterFor use this lookup, so they agree on which networks are
    // supported.
    private fun nativeFactoryFor(network: AdNetwork): io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory? =
        adapterFactories.nativeAds[network]

}
