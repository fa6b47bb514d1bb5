/*
 * Builds app-open ad managers and the loaders behind them. Each loader is a LoadPlanRouter that
 * either runs the SDK's own auction-and-adapter load or a mediator orchestration, using the unit's
 * inline load plan and a config snapshot read when the load runs. The auction path builds a bid
 * API and AuctionCoordinator, then a CXAdLoader whose createAdapter callback wraps each winning
 * bid in an AppOpenAdapterWrapper. That wrapper builds the real network adapter only when it calls
 * its factory. Creating a manager also registers a preload recipe with the unit's coordinator; the
 * recipe runs its own fresh loader and deposits a fill only when the bid deadline still allows it.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadLoader
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.PreloadOutcome
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.ads.fullscreen.PreloadDepositDecision
import io.cloudx.sdk.internal.ads.fullscreen.preloadDepositDecision
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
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
import io.cloudx.sdk.internal.initialization.supportsAppOpen
import io.cloudx.sdk.internal.mediator.LoadPlanRouter
import io.cloudx.sdk.internal.mediator.MediatorAdLifecycleTracker
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.MediatorFullscreenWrapperFactory
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError

/**
 * Holds the services shared by every manager, loader and adapter it builds; nothing here is tied
 * to one ad unit except what each create call is given.
 */
@Suppress("LongParameterList")
internal class AppOpenManagerFactory(
    context: Context,
    private val appKey: String,
    private val configStore: ConfigStore,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    /**
     * Reports whether the adapter of the given network failed to initialize.
     */
    private val currentAdapterInitFailed: (AdNetwork) -> Boolean = { false },
    private val neftaServiceProvider: () -> CXNeftaService = { CXNeftaService.getInstance() },
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.None,
) {
    // Every adapter, notifier, bid API and wrapper factory built here receives this application
    // context rather than the caller's context.
    private val appContext = context.applicationContext
    // A single mediator wrapper factory serves the orchestrated loads of every unit created
    // through this instance.
    private val mediatorWrapperFactory = MediatorFullscreenWrapperFactory(appContext, mediatorFactories)

    // Order matters here: the first loader is built before the manager exists, and the preload
    // recipe is registered with the unit's coordinator before the manager is returned, so a
    // preload can run for this unit as soon as the manager is handed out.
    fun createAppOpenManager(
        adUnit: Config.AdUnit.AppOpen,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): AppOpenManager {
        val adType = AdType.AppOpen
        // Each call builds a new bid API, AuctionCoordinator and CXAdLoader, so separate loads
        // never share auction state; only the constructor-level services are shared.
        fun buildFreshLoader(): AdLoader<AppOpenWrapper> = createAdLoader(
            adUnit,
            buildAdLoader(adUnit, adType, buildAuctionCoordinator(adUnit, adType, pubBidRequestExtrasProvider)),
        )
        // Serves only the manager's first load; later loads get their own loader through
        // sdkAdLoaderFactory.
        val adLoader = buildFreshLoader()
        // Preloading is always switched on for app-open units, whatever the caller passes.
        val liveSettings = AdUnitLiveSettings.reader(
            configStore,
            adUnit,
            preloadEnabled = true,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
        )
        // Register this unit's preload recipe.
        registerPreloadLoader(adUnit, adType)
        // The manager gets a loader for its first load and a factory for later ones, so each
        // reload runs with a clean auction coordinator.
        return AppOpenManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            // Per-unit broadcast notifier for fills published by other units.
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            liveSettings = liveSettings,
            // Builds a fresh loader for each later load.
            sdkAdLoaderFactory = { buildFreshLoader() },
        )
    }

    // Wraps one CXAdLoader in a router. The orchestrator loader is built per plan and receives the
    // same cxAdLoader, so the auction path and an orchestrated load share one underlying loader
    // instance.
    private fun createAdLoader(
        adUnit: Config.AdUnit.AppOpen,
        cxAdLoader: CXAdLoader<AppOpenWrapper>,
    ): AdLoader<AppOpenWrapper> {
        // A lambda rather than a value, so every caller reads the config store at the moment it
        // asks and sees config changes made after this loader was built.
        val currentAuctionSnapshot = { AuctionLoadSnapshot.from(configStore, adUnit.id, AdType.AppOpen) }
        // The router receives the unit's inline load plan together with the live snapshot
        // provider; orchestratorAdLoaderProvider is invoked only with a plan the router supplies.
        return LoadPlanRouter(
            cxAdLoader = cxAdLoader,
            snapshotProvider = currentAuctionSnapshot,
            orchestratorAdLoaderProvider = { plan ->
                OrchestratorAdLoader(
                    adUnitId = adUnit.id,
                    adUnitCxName = adUnit.name,
                    adType = AdType.AppOpen,
                    loadPlan = plan,
                    cxAdLoader = cxAdLoader,
                    wrapperFactory = { attempt, tracker ->
                        mediatorWrapperFactory.createAppOpen(adUnit.id, attempt, tracker)
                    },
                    lifecycleTrackerFactory = ::createMediatorAdLifecycleTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    timeProvider = timeProvider,
                    auctionSnapshotProvider = currentAuctionSnapshot,
                )
            },
            inlineConfigProvider = adUnit.loadPlan,
        )
    }

    // Passed as a function reference so each orchestration attempt gets its own tracker, with the
    // ad type fixed to AppOpen and the shared session, event and metrics trackers attached.
    private fun createMediatorAdLifecycleTracker(
        attemptContext: TelemetryAuctionContext,
        mediatorAttemptPayload: String?,
        orchestrationOutcome: OrchestrationOutcome,
    ): MediatorAdLifecycleTracker = MediatorAdLifecycleTracker(
        attemptContext = attemptContext,
        adType = AdType.AppOpen,
        sessionMetricsTracker = sessionMetricsTracker,
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        orchestratorImpressionRegistry = orchestratorImpressionRegistry,
        mediatorAttemptPayload = mediatorAttemptPayload,
        orchestrationOutcome = orchestrationOutcome,
    )

    // Used both by manager loads, which pass the publisher's extras provider, and by preload runs,
    // which pass an empty map.
    private fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): AuctionCoordinator {
        // A new bid API is created for each coordinator, bound to this unit and to the shared
        // config signal sink.
        val bidApi = createBidApi(appContext, configStore, adUnit, eventTelemetryTracker, configSignalSink)
        // The coordinator's snapshot provider re-reads the config store for this unit and type on
        // every call, just as the router's provider does.
        return AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitCxName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaServiceProvider = neftaServiceProvider,
            bidApi = bidApi,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
            auctionSnapshotProvider = { AuctionLoadSnapshot.from(configStore, adUnit.id, adType) },
        )
    }

    // createAdapter runs once per winning bid. It derives freshness from the bid's effectiveTtl
    // and its receive time, then builds a lifecycle tracker from the bid context. cxBid is true
    // only when the bid's network is CloudX. The wrapper receives freshness::isEnforced, so the
    // adapter checks deadline enforcement when it asks rather than when it is built. hasAdapter is
    // hasAdapterFor, which follows the same three routes createAdapter takes.
    private fun buildAdLoader(
        adUnit: Config.AdUnit.AppOpen,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
    ): CXAdLoader<AppOpenWrapper> = CXAdLoader(
            adUnit.id,
            adUnit.name,
            auctionCoordinator,
            adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker,
            metricsTelemetryTracker,
            adType,
            sessionMetricsTracker = sessionMetricsTracker,
            createAdapter = { bidContext ->
                val ad = bidContext.toCloudXAd(CloudXAdFormat.APP_OPEN)
                val freshness = FullscreenAdFreshness(
                    ttl = bidContext.bid.effectiveTtl,
                    bidReceivedAtElapsedRealtime = bidContext.bidReceivedAtElapsedRealtime,
                    timeProvider = timeProvider,
                )
                val adLifecycleTracker = AdLifecycleTracker(
                    context = bidContext.toAdLifecycleTrackingContext(),
                    sessionMetricsTracker = sessionMetricsTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    realizedPriceFeed = realizedPriceFeed,
                )

                // The adapter is created lazily by the wrapper through this factory.
                LoadedAd(
                    AppOpenAdapterWrapper(
                        ad = ad,
                        adLifecycleTracker = adLifecycleTracker,
                        bidPayload = bidContext.bidPayload,
                        cxBid = bidContext.bid.adNetwork == AdNetwork.CloudX,
                        freshness = freshness,
                        cloudXAdapterFactory = { listener ->
                            createAdapter(bidContext, bidContext.adUnitName, listener, freshness::isEnforced)
                        },
                    ),
                    ad = ad,
                )
            },
            hasAdapter = ::hasAdapterFor,
            // No outcome means the network has no init to wait for.
            awaitAdapterInitConcluded = { awaitAdapterInitConcluded(it) ?: AdapterInitOutcome(0L, false) },
            currentAdapterInitFailed = currentAdapterInitFailed,
            adLoadFallbackTimeoutMillis = adUnit.adLoadFallbackTimeoutMillis,
        )

    // Registers a preload recipe that runs a fresh auction and load for this unit
    // and hands the result over as a fill entry.
    private fun registerPreloadLoader(
        adUnit: Config.AdUnit.AppOpen,
        adType: AdType,
    ) {
        // Each load() call is a complete, independent preload run; it keeps no state between
        // calls.
        val loader = object : PreloadLoader {
            // Every path returns either Loaded or Failed, and every Failed path that held a loaded
            // ad releases it first.
            override suspend fun load(): PreloadOutcome {
                // Preload auctions send no publisher bid-request extras, unlike loads started by
                // the manager.
                val auctionCoordinator = buildAuctionCoordinator(adUnit, adType, pubBidRequestExtrasProvider = { emptyMap() })
                // Built fresh for this run, so the preload never shares a coordinator or loader
                // with the manager's own loads.
                val adLoader = createAdLoader(adUnit, buildAdLoader(adUnit, adType, auctionCoordinator))
                // A load failure maps straight to Failed; no expiry is tracked and nothing is
                // released, because there is no ad to release.
                return when (val result = adLoader.load()) {
                    is CXResult.Success -> {
                        // Both telemetry and its auction context are needed to build a fill entry,
                        // so either one missing ends the run.
                        val loadedAd = result.value
                        val telemetry = loadedAd.telemetry
                        val auction = telemetry?.auction
                        // Without releasing here, the ad that loaded would stay held with no fill
                        // entry pointing to it.
                        if (telemetry == null || auction == null) {
                            adLoader.release(loadedAd)
                            PreloadOutcome.Failed
                        } else {
                            // The cast assumes createAdapter always yields an AppOpenWrapper,
                            // which holds for the CXAdLoader built in buildAdLoader.
                            val wrapper = loadedAd.wrapper as AppOpenWrapper
                            // A fill already past its bid deadline is expired instead of deposited.
                            val decision = preloadDepositDecision(wrapper.deadline?.remainingMs())
                            // When the wrapper has no deadline, remainingMs() is null and
                            // preloadDepositDecision decides from that null. A Deposit decision
                            // supplies both the TTL and the deadline binding stored on the entry.
                            if (decision is PreloadDepositDecision.Deposit) {
                                // The entry is stamped with the current elapsed-realtime as its
                                // load time, has no refresh time, and is marked with the preload
                                // source. A null auctionId becomes an empty string.
                                PreloadOutcome.Loaded(
                                    FillEntry.Loaded(
                                        wrapper = wrapper,
                                        auctionContext = auction,
                                        auctionPayload = telemetry.auctionPayload,
                                        bidPayload = wrapper.bidPayload,
                                        auctionId = auction.auctionId.orEmpty(),
                                        loadedAtElapsedRealtime = timeProvider.elapsedRealtime(),
                                        ttlMs = decision.ttlMs,
                                        refreshedAtElapsedRealtime = null,
                                        source = AdUnitCoordinator.PRELOAD_SOURCE,
                                        adOrigin = loadedAd.origin,
                                        bidDeadlineBinding = decision.bidDeadlineBinding,
                                        mediatorAttemptPayload = telemetry.mediatorAttemptPayload,
                                        origin = telemetry.origin,
                                        winningBidderWireName = adLoader.lastAuctionSnapshot.winningBidderWireName,
                                        adType = adType,
                                    ),
                                )
                            } else {
                                // The expiry is recorded as load-past-deadline before the ad is
                                // released, so the telemetry describes the ad while it is still
                                // held.
                                adLoader.trackExpiry(
                                    telemetry = telemetry,
                                    source = TelemetryMetric.AdExpired.Source.LoadPastDeadline,
                                )
                                // Releasing hands the expired ad back to the loader so nothing
                                // keeps it.
                                adLoader.release(loadedAd)
                                // An expired fill counts as a failed preload; the coordinator
                                // receives no entry.
                                PreloadOutcome.Failed
                            }
                        }
                    }
                    is CXResult.Failure -> PreloadOutcome.Failed
                }
            }
        }
        // The recipe is keyed by unit id, so the coordinator for this id runs this factory's
        // loader when it preloads.
        AdUnitCoordinators.forAdUnit(adUnit.id).setPreloadLoader(loader)
    }

    // The choice goes in this order. A non-CloudX bid whose network has a dedicated app-open
    // factory gets that adapter. Everything else, including CloudX, goes through an interstitial
    // adapter behind InterstitialBackedAppOpenAdapter. A CloudX bid takes the interstitial path
    // even when an app-open factory exists for it.
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXAppOpenAdapterListener,
        deadlineEnforced: () -> Boolean,
    ): CloudXAppOpenAdapter {
        val adNetwork = bidContext.bid.adNetwork
        val appOpenFactory = appOpenFactoryFor(adNetwork)
        // Both conditions are needed: CloudX is excluded here because its ads are always drawn by
        // the SDK's own renderer.
        if (adNetwork != AdNetwork.CloudX && appOpenFactory != null) {
            // The component name joins the network with a suffix, so a network printing as Foo
            // yields FooAppOpenAdapter; local extras are always empty.
            return appOpenFactory.create(
                AdapterParamsFactory.createAppOpenParams(
                    context = appContext,
                    adUnitId = bidContext.adUnitId,
                    adm = bidContext.bid.adm,
                    serverExtras = bidContext.bid.adapterExtras,
                    localExtras = emptyMap(),
                    listener = listener,
                    component = "${adNetwork}AppOpenAdapter",
                ),
            )
        }
        // CloudX and networks without an app-open factory are served through an
        // interstitial adapter.
        return InterstitialBackedAppOpenAdapter(
            createInterstitialAdapter(
                bidContext = bidContext,
                adUnitName = adUnitName,
                listener = listener.asInterstitialAdapterListener(),
                deadlineEnforced = deadlineEnforced,
            ),
        )
    }

    // Tries the SDK renderer for CloudX bids, then an app-open-capable interstitial factory. If
    // neither applies, it returns an adapter that only reports an error; no exception is thrown.
    private fun createInterstitialAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXInterstitialAdapterListener,
        deadlineEnforced: () -> Boolean,
    ): CloudXInterstitialAdapter {
        val adNetwork = bidContext.bid.adNetwork
        // Only CloudX bids reach the renderer; other networks skip to the adapter parameters
        // below.
        if (adNetwork == AdNetwork.CloudX) {
            // A CloudX bid with no creativeType throws IllegalArgumentException here instead of
            // yielding an adapter. The renderer also gets the same TTL, receive time and deadline
            // check used by the wrapper's freshness.
            return adapterFactories.renderer.interstitial.create(
                context = appContext,
                adm = bidContext.bid.adm,
                adapterListener = listener,
                creativeType = bidContext.bid.creativeType
                    ?: throw IllegalArgumentException("CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"),
                playerConfig = bidContext.bid.playerConfig,
                ttl = bidContext.bid.effectiveTtl,
                bidReceivedAtMs = bidContext.bidReceivedAtElapsedRealtime,
                deadlineEnforced = deadlineEnforced,
                telemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bidContext.bid,
                        bidContext.auctionId,
                        AdType.AppOpen.name,
                        bidContext.auctionPayload,
                    ),
                ),
                cloudxCreativeId = bidContext.bid.id,
                adomain = bidContext.bid.adomain,
            )
        }
        // The parameters are built before the factory lookup, so they exist even when the call
        // ends in the failing adapter.
        val adapterParams = AdapterParamsFactory.createInterstitialParams(
            context = appContext,
            adUnitId = bidContext.adUnitId,
            adm = bidContext.bid.adm,
            serverExtras = bidContext.bid.adapterExtras,
            localExtras = emptyMap(),
            listener = listener,
            component = "${bidContext.bid.adNetwork}InterstitialAdapter",
        )

        // Returns null for a network that has an interstitial factory but does not support
        // app-open, so such bids fall through to the failing adapter.
        val factory = interstitialFallbackFactoryFor(adNetwork)
        if (factory != null) {
            return factory.create(adapterParams)
        }

        // Reports INTERNAL_ERROR through the listener, naming the network. For bids that
        // hasAdapterFor accepts, this line is never reached, because each of its three routes
        // returns earlier.
        return FailedInterstitialAdapter(
            listener = listener,
            error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                "No App Open-capable adapter for network ${adNetwork.networkName}"
            ),
        )
    }

    // Whether a bid can be served by CloudX, a dedicated app-open adapter or an
    // app-open capable interstitial fallback.
    internal fun hasAdapterFor(bid: Bid): Boolean =
        bid.adNetwork == AdNetwork.CloudX ||
            appOpenFactoryFor(bid.adNetwork) != null ||
            interstitialFallbackFactoryFor(bid.adNetwork) != null

    // ---- factory helpers ------------------------------------------
    private fun appOpenFactoryFor(network: AdNetwork): CloudXAppOpenAdapterFactory? =
        adapterFactories.appOpens[network]

    // Interstitial factory used as app-open fallback, only for networks that support app-open.
    private fun interstitialFallbackFactoryFor(network: AdNetwork): CloudXInterstitialAdapterFactory? {
        // A network missing from the interstitial map yields null before the app-open support
        // check runs.
        val factory = adapterFactories.interstitials[network]
        // Both a registered interstitial factory and app-open support are required. A network that
        // has the factory but lacks support yields null.
        return factory?.takeIf { adapterFactories.supportsAppOpen(network) }
    }
}
