/*
 * Builds rewarded ad managers for rewarded ad units by wiring an auction, a loader and adapter
 * creation together. createRewardedManager builds a CXAdLoader (a fresh AuctionCoordinator plus
 * adapter creation) and wraps it in a LoadPlanRouter that can also build an OrchestratorAdLoader
 * for mediator attempts. It hands that loader to a RewardedManager, together with a factory lambda
 * that repeats the same wiring for each further loader. It also registers a preload loader on the
 * unit's coordinator, which runs its own auction and yields a FillEntry only when the bid deadline
 * allows a deposit. For each winning bid, createLoadedAd builds a RewardedAdapterWrapper whose
 * adapter comes from a provider lambda: CloudX bids go to the renderer's rewarded factory, and
 * other networks go to their entry in adapterFactories.rewardedAds.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.content.Context

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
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
import io.cloudx.sdk.internal.bid.createBidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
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

/**
 * Holds the services and hooks shared by everything it builds. Trackers, stores and callbacks
 * passed here are shared by every manager and preload loader. Each manager, each extra loader and
 * each preload run gets its own AuctionCoordinator and CXAdLoader.
 */
internal class RewardedManagerFactory(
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
    /**
     * Forwarded to the per-instance [CXAdLoader] as the adapter-readiness source.
     * Defaults to always-ready.
     */
    private val currentAdapterReady: (AdNetwork) -> Boolean = { true },
    /** Forwarded to the per-instance [CXAdLoader]; defaults to never-failed. */
    private val currentAdapterInitFailed: (AdNetwork) -> Boolean = { false },
    /**
     * Suspend hook forwarded to the per-instance [CXAdLoader] to wait until
     * an adapter's initialization has concluded.
     */
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    /**
     * Nefta service provider passed to each per-instance [AuctionCoordinator].
     */
    private val neftaServiceProvider: () -> CXNeftaService = { CXNeftaService.NoOp },
    /**
     * Passed to each [MediatorAdLifecycleTracker]; may be null.
     */
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
    /**
     * Clock used for client-side freshness and preload timestamps.
     */
    private val timeProvider: TimeProviderService = TimeProviderService(),
    /** Optional config-signal propagation sink. */
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.None,
) {

    // Only the application context is kept, so adapters, renderers and notifiers built here
    // receive it rather than whatever Context was passed in.
    private val appContext = context.applicationContext

    // Builds rewarded wrappers for mediator attempts.
    private val mediatorWrapperFactory = MediatorFullscreenWrapperFactory(appContext, mediatorFactories)

    /**
     * Creates a rewarded ad manager for [adUnit].
     *
     * @param adUnit The ad unit configuration from dashboard
     */
    fun createRewardedManager(
        adUnit: Config.AdUnit.Rewarded,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): CloudXRewardedAd {
        // This first pair serves the manager's initial loader. sdkAdLoaderFactory below repeats
        // the same two calls, so each additional loader gets its own CXAdLoader and auction
        // coordinator instead of sharing this one.
        val cxAdLoader = createCXAdLoader(adUnit, pubBidRequestExtrasProvider)
        val loader = createAdLoader(adUnit, cxAdLoader)
        // Live-routing lambda — see `AdUnitLiveSettings.reader`.
        val liveSettings =
            AdUnitLiveSettings.reader(
                configStore = configStore,
                adUnit = adUnit,
                multiAdSequencedEnabled = true,
                pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            )
        // Register the preload loader on this ad unit's coordinator.
        registerPreloadLoader(adUnit, AdType.Rewarded)
        // Each manager gets its own BroadcastFillSourceNotifier. The factory lambda captures this
        // adUnit and extras provider, so loaders created later still use this adUnit object, while
        // AuctionLoadSnapshot re-reads configStore on every call.
        return RewardedManager(
            adUnitId = adUnit.id,
            adLoader = loader,
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            liveSettings = liveSettings,
            sdkAdLoaderFactory = { createAdLoader(adUnit, createCXAdLoader(adUnit, pubBidRequestExtrasProvider)) },
        )
    }

    /**
     * Wraps the per-instance [cxAdLoader] in a [LoadPlanRouter] driven by the
     * [adUnit]'s `loadPlan`.
     */
    private fun createAdLoader(
        adUnit: Config.AdUnit.Rewarded,
        cxAdLoader: CXAdLoader<RewardedWrapper>,
    ): AdLoader<RewardedWrapper> {
        // The lambda re-reads configStore each time it runs instead of capturing one snapshot. The
        // same instance is given to the router and to every orchestrator it builds, so both read
        // from one source.
        val auctionSnapshotProvider = { AuctionLoadSnapshot.from(configStore, adUnit.id, AdType.Rewarded) }
        // The router receives the plain cxAdLoader and a provider that builds an
        // OrchestratorAdLoader for a given load plan. The orchestrator is handed the same
        // cxAdLoader, so both routes share this instance's auction coordinator.
        return LoadPlanRouter<RewardedWrapper>(
            cxAdLoader = cxAdLoader,
            snapshotProvider = auctionSnapshotProvider,
            orchestratorAdLoaderProvider = { loadPlan ->
                OrchestratorAdLoader(
                    adUnitId = adUnit.id,
                    adUnitCxName = adUnit.name,
                    adType = AdType.Rewarded,
                    loadPlan = loadPlan,
                    cxAdLoader = cxAdLoader,
                    wrapperFactory = { attempt, adLifecycleTracker ->
                        mediatorWrapperFactory.createRewarded(adUnit.id, attempt, adLifecycleTracker)
                    },
                    lifecycleTrackerFactory = ::createMediatorAdLifecycleTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    timeProvider = timeProvider,
                    auctionSnapshotProvider = auctionSnapshotProvider,
                )
            },
            inlineConfigProvider = adUnit.loadPlan,
        )
    }

    // Used as a function reference by OrchestratorAdLoader. It fixes adType to Rewarded and
    // attaches the factory-wide trackers and the impression registry, which may be null, to each
    // mediator attempt's context.
    private fun createMediatorAdLifecycleTracker(
        attemptContext: TelemetryAuctionContext,
        mediatorAttemptPayload: String?,
        orchestrationOutcome: OrchestrationOutcome,
    ): MediatorAdLifecycleTracker =
        MediatorAdLifecycleTracker(
            attemptContext,
            adType = AdType.Rewarded,
            sessionMetricsTracker = sessionMetricsTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            orchestratorImpressionRegistry = orchestratorImpressionRegistry,
            mediatorAttemptPayload = mediatorAttemptPayload,
            orchestrationOutcome = orchestrationOutcome,
        )

    /**
     * Creates the per-instance CXAdLoader.
     */
    private fun createCXAdLoader(
        adUnit: Config.AdUnit.Rewarded,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): CXAdLoader<RewardedWrapper> {
        val adType = AdType.Rewarded
        // The coordinator must exist first because buildAdLoader takes it. Each call also makes a
        // new bid API through createBidApi, so no two CXAdLoaders share auction state.
        val auctionCoordinator = buildAuctionCoordinator(adUnit, adType, pubBidRequestExtrasProvider)
        return buildAdLoader(adUnit, adType, auctionCoordinator)
    }

    // Builds one AuctionCoordinator per call. The extras provider is forwarded as given: managers
    // pass the publisher's provider, while the preload path passes one returning an empty map. The
    // snapshot lambda reads configStore at call time for this unit id and type.
    private fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): AuctionCoordinator =
        // configStore-reading bidApi factory — see
        // `io.cloudx.sdk.internal.bid.createBidApi`.
        AuctionCoordinator(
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
            auctionSnapshotProvider = {
                AuctionLoadSnapshot.from(configStore, adUnit.id, adType)
            },
        )

    // Adapters are created through createLoadedAd, and network support is checked with
    // hasAdapterFor, the same lookup createAdapter uses. Readiness, init-failure and init-wait
    // hooks come straight from the factory's constructor.
    private fun buildAdLoader(
        adUnit: Config.AdUnit.Rewarded,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
    ): CXAdLoader<RewardedWrapper> {
        // configRevision is read from configStore.initial, not current, so it stays the startup
        // value even after the current config changes. It is null when the network has no bidder
        // entry or no initData.
        return CXAdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            sessionMetricsTracker = sessionMetricsTracker,
            createAdapter = { bidContext -> createLoadedAd(adUnit, bidContext) },
            currentAdapterConfigRevision = { network ->
                // Config revision from the bidder's init data in the initial config.
                configStore.initial.config.bidders[network]
                    ?.initData?.getString("configRevision")
            },
            currentAdapterReady = currentAdapterReady,
            currentAdapterInitFailed = currentAdapterInitFailed,
            hasAdapter = ::hasAdapterFor,
            waterfallStartCoordinator = waterfallStartCoordinator,
            // No outcome means the network has no init to wait for.
            awaitAdapterInitConcluded = { awaitAdapterInitConcluded(it) ?: AdapterInitOutcome(0L, false) },
            adLoadFallbackTimeoutMillis = adUnit.adLoadFallbackTimeoutMillis,
        )
    }

    // Called by CXAdLoader, through the createAdapter lambda, once for each bid it loads.
    // isFirstLook is true only when the winning bid's network is CloudX.
    internal fun createLoadedAd(
        adUnit: Config.AdUnit.Rewarded,
        bidContext: BidContext,
    ): LoadedAd<RewardedWrapper> {
        // One cxAd instance is passed to both the wrapper and the LoadedAd, so both refer to the
        // same ad object.
        val cxAd = bidContext.toCloudXAd(CloudXAdFormat.REWARDED)
        // One freshness gate shared by the wrapper and the adapter's deadline check.
        val freshness = FullscreenAdFreshness(
            ttl = bidContext.bid.effectiveTtl,
            bidReceivedAtElapsedRealtime = bidContext.bidReceivedAtElapsedRealtime,
            timeProvider = timeProvider,
        )
        // The two reward paths differ when the current config no longer lists this id as a
        // rewarded unit. rewardProvider then returns null, while adapterProvider falls back to the
        // reward on the adUnit given at creation. Example: if the unit is removed after load, the
        // adapter still gets adUnit.reward.
        return LoadedAd(
            wrapper = RewardedAdapterWrapper(
                ad = cxAd,
                lifecycleTracker = AdLifecycleTracker(bidContext.toAdLifecycleTrackingContext(), sessionMetricsTracker, eventTelemetryTracker, metricsTelemetryTracker, realizedPriceFeed),
                bidPayload = bidContext.bidPayload,
                isFirstLook = bidContext.bid.adNetwork == AdNetwork.CloudX,
                freshness = freshness,
                // Reuse the gate from the bid context, or a fresh one.
                networkRequestStartGate = bidContext.networkRequestStartGate ?: NetworkRequestStartGate(),
                rewardProvider = { currentReward(configStore, adUnit.id) },
                adapterProvider = { adapterListener ->
                    createAdapter(
                        bidContext = bidContext,
                        adUnitName = bidContext.adUnitName,
                        reward = currentReward(configStore, adUnit.id) ?: adUnit.reward,
                        listener = adapterListener,
                        deadlineEnforced = freshness::isEnforced,
                    )
                },
            ),
            ad = cxAd,
        )
    }

    /**
     * Registers a [PreloadLoader] for [adUnit] on the [AdUnitCoordinators]
     * registry. Each load runs a fresh auction and maps the result to a
     * [PreloadOutcome]: a [FillEntry.Loaded] when the bid deadline allows a
     * deposit, otherwise [PreloadOutcome.Failed].
     */
    private fun registerPreloadLoader(
        adUnit: Config.AdUnit.Rewarded,
        adType: AdType,
    ) {
        val loader = object : PreloadLoader {
            // Each call builds a new coordinator, CXAdLoader and router, so preload auctions share
            // no auction state with the manager's loaders or with earlier preloads.
            override suspend fun load(): PreloadOutcome {
                // The empty-map provider means preload bid requests carry no publisher extras from
                // this provider.
                val auctionCoordinator = buildAuctionCoordinator(adUnit, adType) { emptyMap() }
                val cxAdLoader = buildAdLoader(adUnit, adType, auctionCoordinator)
                val rewardedLoader = createAdLoader(adUnit, cxAdLoader)
                // Any CXResult.Failure maps straight to PreloadOutcome.Failed. Only a success can
                // release or deposit a fill.
                return when (val result = rewardedLoader.load()) {
                    is CXResult.Success -> {
                        val loaded = result.value
                        val telemetry = loaded.telemetry
                        val auction = telemetry?.auction
                        // A FillEntry needs the auction context and payload from telemetry. A
                        // success without them is released back to the loader and reported as
                        // failed, rather than kept.
                        if (telemetry == null || auction == null) {
                            rewardedLoader.release(loaded)
                            PreloadOutcome.Failed
                        } else {
                            // A wrapper without a deadline passes null to preloadDepositDecision.
                            // Only a Deposit decision produces a fill, taking its ttlMs and
                            // bidDeadlineBinding from the decision rather than the bid. The
                            // wrapper is cast to TransferableFillWrapper, which throws
                            // ClassCastException if it does not implement that type.
                            val deadline = loaded.wrapper.deadline
                            when (
                                val decision = preloadDepositDecision(
                                    deadlineRemainingMs = deadline?.remainingMs(),
                                )
                            ) {
                                is PreloadDepositDecision.Deposit -> PreloadOutcome.Loaded(
                                    FillEntry.Loaded(
                                        wrapper = loaded.wrapper as TransferableFillWrapper,
                                        auctionContext = auction,
                                        auctionPayload = telemetry.auctionPayload,
                                        bidPayload = loaded.wrapper.bidPayload,
                                        auctionId = auction.auctionId.orEmpty(),
                                        loadedAtElapsedRealtime = timeProvider.elapsedRealtime(),
                                        ttlMs = decision.ttlMs,
                                        refreshedAtElapsedRealtime = null,
                                        source = AdUnitCoordinator.PRELOAD_SOURCE,
                                        bidDeadlineBinding = decision.bidDeadlineBinding,
                                        winningBidderWireName = rewardedLoader.lastAuctionSnapshot.winningBidderWireName,
                                        mediatorAttemptPayload = telemetry.mediatorAttemptPayload,
                                        origin = telemetry.origin,
                                        adType = adType,
                                        adOrigin = loaded.origin,
                                    )
                                )
                                else -> {
                                    // Any decision other than Deposit is treated as loaded past
                                    // its deadline. The expiry is tracked before release, while
                                    // the fill's telemetry is still in hand.
                                    rewardedLoader.trackExpiry(telemetry, TelemetryMetric.AdExpired.Source.LoadPastDeadline)
                                    // The fill is returned to the loader instead of being dropped,
                                    // since nothing else holds it once Failed is returned.
                                    rewardedLoader.release(loaded)
                                    PreloadOutcome.Failed
                                }
                            }
                        }
                    }
                    is CXResult.Failure -> PreloadOutcome.Failed
                }
            }
        }
        // The loader is keyed by ad unit id, and this runs on every createRewardedManager call for
        // the unit.
        AdUnitCoordinators.forAdUnit(adUnit.id).setPreloadLoader(loader)
    }

    // There are two construction paths. CloudX bids go to the renderer with the creative fields,
    // TTL and renderer telemetry, while other networks get generic params and their wired factory.
    // The reward is whatever the caller resolved, the current config's value or the adUnit
    // fallback.
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        deadlineEnforced: () -> Boolean,
    ): CloudXRewardedAdapter {
        // CloudX bids never consult adapterFactories.rewardedAds, so a CloudX entry there would be
        // ignored.
        if (bidContext.bid.adNetwork == AdNetwork.CloudX) {
            return adapterFactories.renderer.rewarded.create(
                context = appContext,
                adm = bidContext.bid.adm,
                reward = reward,
                adapterListener = listener,
                // A CloudX bid must carry creativeType; a missing one fails loudly here.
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
                        adType = AdType.Rewarded.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                ),
                cloudxCreativeId = bidContext.bid.id,
                adomain = bidContext.bid.adomain,
            )
        }
        // Network adapters get the reward-on-grant flag from the initial config as a local extra.
        // The component name comes from the network's string form; for a network that prints as
        // Foo, it is FooRewardedAdapter.
        val params = AdapterParamsFactory.createRewardedParams(
            context = appContext,
            adUnitId = bidContext.adUnitId,
            adm = bidContext.bid.adm,
            serverExtras = bidContext.bid.adapterExtras,
            localExtras = mapOf(
                KEY_REWARD_ON_GRANT to configStore.initial.config.rewardOnGrantEnabled,
            ),
            reward = reward,
            listener = listener,
            component = "${bidContext.bid.adNetwork}RewardedAdapter",
        )
        val adapterFactory = rewardedFactoryFor(bidContext.bid.adNetwork)
        // Throws IllegalArgumentException naming the network when no rewarded factory is wired for
        // it. hasAdapterFor runs the same lookup and is given to CXAdLoader as hasAdapter.
        return requireNotNull(adapterFactory) { "No rewarded adapter for ${bidContext.bid.adNetwork}" }.create(params)
    }

    /**
     * Whether the CloudX renderer or a wired rewarded adapter factory can
     * handle [bid]'s ad network.
     */
    internal fun hasAdapterFor(bid: Bid): Boolean {
        // Mirrors createAdapter's dispatch. CloudX passes whenever the renderer is used, and any
        // other network passes only with a factory entry.
        if (bid.adNetwork == AdNetwork.CloudX) return true
        return rewardedFactoryFor(bid.adNetwork) != null
    }

    // Single lookup shared by createAdapter and hasAdapterFor. It returns null for networks with
    // no wired rewarded factory.
    private fun rewardedFactoryFor(network: AdNetwork): CloudXRewardedAdapterFactory? =
        adapterFactories.rewardedAds[network]

    companion object {
        /**
         * Key under which the reward-on-grant flag goes into localExtras for non-CloudX adapters.
         */
        const val KEY_REWARD_ON_GRANT = "cloudx_reward_on_grant"

        /** Reward of [adUnitId] in the current config, or null if it is not a rewarded ad unit. */
        fun currentReward(configStore: ConfigStore, adUnitId: String): CloudXReward? {
            // Reads configStore.current, unlike the reward-on-grant flag and configRevision, which
            // read the initial config.
            val adUnit: Config.AdUnit? = configStore.current.config.adUnits[adUnitId]
            // Returns null both when the id is missing and when it maps to a unit that is not
            // Rewarded.
            return (adUnit as? Config.AdUnit.Rewarded)?.reward
        }
    }
}
