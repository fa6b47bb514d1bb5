/*
 * Assembles the interstitial ad stack for one ad unit and registers a preload path on that unit's
 * shared coordinator. Each call to createInterstitialManager builds a CX loader from a new auction
 * coordinator and adapter-creation logic. It wraps that loader in a LoadPlanRouter that can hand a
 * load to a mediator orchestrator, then gives the result to an InterstitialManager along with a
 * factory that repeats the same build. The preload loader builds its own coordinator and loader on
 * every run and either turns a successful load into a FillEntry or releases it. Adapter creation
 * uses the CloudX renderer for CloudX bids and the per-network interstitial factory otherwise;
 * hasAdapterFor applies the same split.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.content.Context

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuse
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.PreloadLoader
import io.cloudx.sdk.internal.ads.coordinator.PreloadOutcome
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.ads.fullscreen.PreloadDepositDecision
import io.cloudx.sdk.internal.ads.fullscreen.preloadDepositDecision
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
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult

/** Builds interstitial ad managers together with their ad loaders and preload loader. */
internal class InterstitialManagerFactory(
    context: Context,
    private val appKey: String,
    private val configStore: ConfigStore,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val waterfallStartCoordinator: WaterfallRequestStartCoordinator? = null,
    private val currentAdapterReady: (AdNetwork) -> Boolean = { true },
    private val currentAdapterInitFailed: (AdNetwork) -> Boolean = { false },
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome?,
    private val neftaServiceProvider: () -> CXNeftaService? = { null },
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.None,
    private val cachedBidReuse: CachedBidReuse? = null,
) {
    // Only the application context is kept, and every adapter, renderer, bid API and fill notifier
    // built below receives it instead of the constructor's context.
    private val appContext = context.applicationContext
    // One mediator wrapper factory serves every orchestrator loader this factory creates, across
    // all ad units it builds managers for.
    private val mediatorWrapperFactory =
        MediatorFullscreenWrapperFactory(this.appContext, mediatorFactories)

    // Each call builds an independent loader stack, reads live settings and registers a preload
    // loader for the ad unit. The returned manager loads through adLoader and can ask
    // sdkAdLoaderFactory for a new stack built the same way, with its own auction coordinator, so
    // no coordinator is shared between stacks.
    fun createInterstitialManager(
        adUnit: Config.AdUnit.Interstitial,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>
    ): CloudXInterstitialAd {
        // The publisher extras are passed on as a function, not as a map read once here, so
        // whoever calls it gets the extras current at that moment.
        val cxAdLoader = createCXAdLoader(adUnit, pubBidRequestExtrasProvider)
        // The CX loader must exist first because the router and any orchestrator loader it creates
        // both delegate to this same instance.
        val adLoader = createAdLoader(adUnit, cxAdLoader)
        // Live settings are read from the config store for this ad unit and receive the same
        // publisher extras provider as the loaders.
        val liveSettings = AdUnitLiveSettings.reader(
            configStore,
            adUnit,
            true,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider
        )
        // The preload loader is set on the coordinator looked up by ad unit id, so building a
        // second manager for the same id registers again on that same coordinator.
        registerPreloadLoader(adUnit, AdType.Interstitial)

        return InterstitialManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            liveSettings = liveSettings,
            sdkAdLoaderFactory = {
                val freshCxLoader = createCXAdLoader(adUnit, pubBidRequestExtrasProvider)
                createAdLoader(adUnit, freshCxLoader)
            }
        )
    }

    /** Wraps the CX loader in a [LoadPlanRouter] that can hand loads to a mediator orchestrator per load plan. */
    private fun createAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        cxAdLoader: CXAdLoader<InterstitialWrapper>
    ): AdLoader<InterstitialWrapper> {
        // The snapshot is rebuilt from the config store on every call, so the router and the
        // orchestrator see the configuration at load time rather than at build time.
        val snapshotProvider: () -> AuctionLoadSnapshot = {
            AuctionLoadSnapshot.from(configStore, adUnit.id, AdType.Interstitial)
        }
        // The orchestrator provider is invoked with a load plan and creates a new
        // OrchestratorAdLoader on each call. Each of these shares this cxAdLoader and
        // snapshotProvider, and the ad unit's own loadPlan is supplied as the inline
        // configuration.
        return LoadPlanRouter<InterstitialWrapper>(
            cxAdLoader = cxAdLoader,
            snapshotProvider = snapshotProvider,
            orchestratorAdLoaderProvider = { plan ->
                OrchestratorAdLoader<InterstitialWrapper>(
                    adUnitId = adUnit.id,
                    adUnitCxName = adUnit.name,
                    adType = AdType.Interstitial,
                    loadPlan = plan,
                    cxAdLoader = cxAdLoader,
                    wrapperFactory = { attempt, lifecycleTracker ->
                        mediatorWrapperFactory.createInterstitial(adUnit.id, attempt, lifecycleTracker)
                    },
                    lifecycleTrackerFactory = ::createMediatorAdLifecycleTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    timeProvider = timeProvider,
                    auctionSnapshotProvider = snapshotProvider
                )
            },
            inlineConfigProvider = adUnit.loadPlan
        )
    }

    /** Builds the lifecycle tracker for a mediator attempt. */
    private fun createMediatorAdLifecycleTracker(
        attemptContext: TelemetryAuctionContext,
        mediatorAttemptPayload: String?,
        orchestrationOutcome: OrchestrationOutcome
    ): MediatorAdLifecycleTracker = MediatorAdLifecycleTracker(
        attemptContext = attemptContext,
        adType = AdType.Interstitial,
        sessionMetricsTracker = sessionMetricsTracker,
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        orchestratorImpressionRegistry = orchestratorImpressionRegistry,
        mediatorAttemptPayload = mediatorAttemptPayload,
        orchestrationOutcome = orchestrationOutcome
    )

    // Builds the loader used for publisher-driven loads: a new auction coordinator per call. It
    // also applies the constructor's cachedBidReuse and the publisher extras, both of which the
    // preload path leaves out.
    private fun createCXAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>
    ): CXAdLoader<InterstitialWrapper> {
        val adType = AdType.Interstitial
        return buildAdLoader(
            adUnit = adUnit,
            adType = adType,
            auctionCoordinator = buildAuctionCoordinator(adUnit, adType, pubBidRequestExtrasProvider),
            cachedBidReuse = cachedBidReuse,
            publisherExtrasProvider = pubBidRequestExtrasProvider
        )
    }

    /** Builds a fresh auction coordinator; the preload loader gets its own one too. */
    private fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>
    ): AuctionCoordinator = AuctionCoordinator(
        appKey = appKey,
        adUnitId = adUnit.id,
        adUnitCxName = adUnit.name,
        adType = adType,
        bidSignalsProvider = bidSignalsProvider,
        pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
        neftaServiceProvider = neftaServiceProvider,
        bidApi = createBidApi(appContext, configStore, adUnit, eventTelemetryTracker, configSignalSink),
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        bidTokenRefiller = bidTokenRefiller,
        auctionSnapshotProvider = { AuctionLoadSnapshot.from(configStore, adUnit.id, adType) }
    )

    // The createAdapter lambda builds, per bid, a freshness tracker from the bid's effective TTL
    // and its receipt time. It wraps everything in an InterstitialAdapterWrapper whose trailing
    // lambda creates the real adapter only when the wrapper calls it with a listener. Passing
    // freshness::isEnforced lets the renderer consult the same deadline state as the wrapper. When
    // the context carries no start gate, each wrapper gets its own new NetworkRequestStartGate.
    // The config revision is read from the initial config's bidder init data and is null when the
    // bidder or the field is absent.
    private fun buildAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
        cachedBidReuse: CachedBidReuse?,
        publisherExtrasProvider: (() -> Map<String, Any?>)? = null
    ): CXAdLoader<InterstitialWrapper> = CXAdLoader(
        adUnitId = adUnit.id,
        adUnitName = adUnit.name,
        auctionCoordinator = auctionCoordinator,
        adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        adType = adType,
        sessionMetricsTracker = sessionMetricsTracker,
        createAdapter = { context ->
            val ad = context.toCloudXAd(CloudXAdFormat.INTERSTITIAL)
            val freshness = FullscreenAdFreshness(
                context.bid.effectiveTtl,
                context.bidReceivedAtElapsedRealtime,
                timeProvider
            )

            val adWrapper = InterstitialAdapterWrapper(
                ad = ad,
                lifecycleTracker = AdLifecycleTracker(
                    context = context.toAdLifecycleTrackingContext(),
                    sessionMetricsTracker = sessionMetricsTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    realizedPriceFeed = realizedPriceFeed
                ),
                bidPayload = context.bidPayload,
                isCloudXBid = context.bid.adNetwork == AdNetwork.CloudX,
                freshness = freshness,
                networkRequestStartGate = context.networkRequestStartGate
                    ?: NetworkRequestStartGate()
            ) { listener ->
                createAdapter(context, context.adUnitName, listener, freshness::isEnforced)
            }
            LoadedAd(wrapper = adWrapper, ad = ad)
        },
        currentAdapterConfigRevision = { bidderKey ->
            configStore.initial.config.bidders[bidderKey]
                ?.initData
                ?.getString("configRevision")
        },
        currentAdapterReady = currentAdapterReady,
        currentAdapterInitFailed = currentAdapterInitFailed,
        hasAdapter = ::hasAdapterFor,
        waterfallStartCoordinator = waterfallStartCoordinator,
        // No outcome means the network has no init to wait for.
        awaitAdapterInitConcluded = { awaitAdapterInitConcluded(it) ?: AdapterInitOutcome(0L, false) },
        cachedBidReuse = cachedBidReuse,
        publisherExtrasProvider = publisherExtrasProvider,
        adLoadFallbackTimeoutMillis = adUnit.adLoadFallbackTimeoutMillis
    )

    /** Registers a [PreloadLoader] for this ad unit's coordinator. */
    private fun registerPreloadLoader(
        adUnit: Config.AdUnit.Interstitial,
        adType: AdType
    ) {
        // A new object is registered per manager build, and it captures the ad unit and ad type
        // given here.
        val preloadLoader = object : PreloadLoader {
            // Every preload run builds a fresh coordinator, CX loader and router, performs one
            // load, and maps the result to Loaded or Failed.
            override suspend fun load(): PreloadOutcome {
                // Preloads run with an empty publisher extras map rather than the manager's
                // provider.
                val coordinatorForPreload = buildAuctionCoordinator(adUnit, adType, { emptyMap() })
                // cachedBidReuse is null and publisherExtrasProvider keeps its null default, so
                // the preload loader neither reuses cached bids nor receives publisher extras.
                val cxLoaderForPreload = buildAdLoader(adUnit, adType, coordinatorForPreload, cachedBidReuse = null)
                // The CX loader is wrapped by the same routing as managed loads, so a preload can
                // also go through a mediator orchestrator when the load plan says so.
                val adLoaderForPreload = createAdLoader(adUnit, cxLoaderForPreload)
                return when (val preloadResult = adLoaderForPreload.load()) {
                    is CXResult.Success -> {
                        // Any failure result maps straight to Failed with nothing to release; only
                        // a success needs the checks below.
                        val loaded = preloadResult.value
                        val telemetry = loaded.telemetry
                        val auction = telemetry?.auction
                        // A FillEntry needs the auction context and telemetry payloads, so a
                        // success missing either cannot be deposited.
                        if (telemetry == null || auction == null) {
                            // The loaded ad is released through the loader that produced it before
                            // Failed is returned.
                            adLoaderForPreload.release(loaded)
                            return PreloadOutcome.Failed
                        }
                        // The wrapper carries the deadline, bid payload and freshness for the
                        // fill.
                        val wrapper = loaded.wrapper
                        // Discard the fill when its bid deadline passed while it was loading.
                        val deadline = wrapper.deadline
                        // Remaining time is null when the wrapper has no deadline;
                        // preloadDepositDecision alone decides how that case and any given
                        // remaining time are handled.
                        val plan = preloadDepositDecision(deadline?.remainingMs())
                        // Any decision other than Deposit is treated as an expiry.
                        if (plan !is PreloadDepositDecision.Deposit) {
                            // Expiry is tracked with the LoadPastDeadline source before the ad is
                            // released, so the metric is recorded for a fill that never enters the
                            // cache.
                            adLoaderForPreload.trackExpiry(
                                telemetry,
                                TelemetryMetric.AdExpired.Source.LoadPastDeadline,
                            )
                            adLoaderForPreload.release(loaded)
                            return PreloadOutcome.Failed
                        }
                        // loadedAtElapsedRealtime is stamped now, after the load finished, while
                        // ttlMs and bidDeadlineBinding come from the deposit decision. auctionId
                        // becomes an empty string when the auction has none,
                        // refreshedAtElapsedRealtime starts null, and the winning bidder is read
                        // from this router's last auction snapshot.
                        PreloadOutcome.Loaded(
                            FillEntry.Loaded(
                                wrapper = wrapper,
                                auctionContext = auction,
                                auctionPayload = telemetry.auctionPayload,
                                bidPayload = wrapper.bidPayload,
                                auctionId = auction.auctionId.orEmpty(),
                                loadedAtElapsedRealtime = timeProvider.elapsedRealtime(),
                                ttlMs = plan.ttlMs,
                                refreshedAtElapsedRealtime = null,
                                source = AdUnitCoordinator.PRELOAD_SOURCE,
                                bidDeadlineBinding = plan.bidDeadlineBinding,
                                winningBidderWireName = adLoaderForPreload.lastAuctionSnapshot.winningBidderWireName,
                                mediatorAttemptPayload = telemetry.mediatorAttemptPayload,
                                origin = telemetry.origin,
                                adType = adType,
                                adOrigin = loaded.origin,
                            )
                        )
                    }

                    is CXResult.Failure -> PreloadOutcome.Failed
                }
            }
        }
        // The registry is keyed by ad unit id, so the coordinator returned here is the one the
        // manager's ad unit id also maps to.
        AdUnitCoordinators.forAdUnit(adUnit.id).setPreloadLoader(preloadLoader)
    }

    // Called lazily by the wrapper with its own listener. deadlineEnforced is the wrapper's
    // freshness check, and only the CloudX renderer path receives it.
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        adapterListener: CloudXInterstitialAdapterListener,
        deadlineEnforced: () -> Boolean
    ): CloudXInterstitialAdapter {
        // CloudX bids build the renderer directly; other networks go through their adapter factory.
        if (bidContext.bid.adNetwork == AdNetwork.CloudX) {
            // requireNotNull throws IllegalArgumentException when a CloudX bid has no
            // creativeType. The ttl and receipt time match those given to the wrapper's freshness,
            // and renderer telemetry is tagged with the bid, auction id and Interstitial ad type.
            return adapterFactories.renderer.interstitial.create(
                context = appContext,
                adm = bidContext.bid.adm,
                adapterListener = adapterListener,
                creativeType = requireNotNull(bidContext.bid.creativeType) {
                    "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
                },
                playerConfig = bidContext.bid.playerConfig,
                ttl = bidContext.bid.effectiveTtl,
                bidReceivedAtMs = bidContext.bidReceivedAtElapsedRealtime,
                deadlineEnforced = deadlineEnforced,
                telemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bid = bidContext.bid,
                        auctionId = bidContext.auctionId,
                        adType = AdType.Interstitial.name,
                        auctionPayload = bidContext.auctionPayload
                    ),
                ),
                cloudxCreativeId = bidContext.bid.id,
                adomain = bidContext.bid.adomain,
            )
        }

        // For other networks, server extras come from the bid and local extras are always empty.
        // The component name is the network's string form followed by InterstitialAdapter.
        val params = AdapterParamsFactory.createInterstitialParams(
            context = appContext,
            adUnitId = bidContext.adUnitId,
            adm = bidContext.bid.adm,
            serverExtras = bidContext.bid.adapterExtras,
            localExtras = emptyMap(),
            listener = adapterListener,
            component = "${bidContext.bid.adNetwork}InterstitialAdapter"
        )
        // requireNotNull throws IllegalArgumentException when the network has no registered
        // interstitial factory. hasAdapterFor runs the same lookup and is handed to the loader as
        // hasAdapter.
        val adapterFactory = requireNotNull(interstitialFactoryFor(bidContext.bid.adNetwork)) {
            "No interstitial adapter for ${bidContext.bid.adNetwork}"
        }
        // The adapter is built entirely from the params above; the bid context is not passed any
        // further.
        return adapterFactory.create(params)
    }

    // Returns true for CloudX bids regardless of registered factories, matching createAdapter,
    // where CloudX never consults the factory map. Every other network needs an entry in the
    // interstitials map.
    internal fun hasAdapterFor(bid: Bid): Boolean =
        bid.adNetwork == AdNetwork.CloudX || interstitialFactoryFor(bid.adNetwork) != null

    // Returns null when no interstitial factory is registered for the network.
    private fun interstitialFactoryFor(network: AdNetwork) =
        adapterFactories.interstitials[network]
}
