/*
 * Builds the banner (AdView) stack for one ad unit and picks the adapter that renders each winning
 * bid. createAdViewManager wires the pieces in order: an AuctionCoordinator that fetches bids, a
 * CXAdLoader that turns each bid into an AdViewAdapterWrapper, a LoadPlanRouter that can hand
 * loading to an OrchestratorAdLoader, and the AdViewManager that drives refresh and visibility.
 * createAdapter chooses between the in-SDK renderer, a network's native factory bridged into the
 * slot, and a network's banner factory. hasAdapterFor applies the same network and markup checks
 * in the same order and is passed to the loader as hasAdapter. Some settings are read once from
 * adUnit; others go through lambdas over configStore.current, so later config updates reach the
 * manager.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.size
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAdapter
import io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAdapterFactory
import io.cloudx.sdk.internal.ads.nativead.NativeAdViewBridge
import io.cloudx.sdk.internal.bid.AuctionConfigSignalSink
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.OpenRtbMarkupType
import io.cloudx.sdk.internal.bid.createBidApi
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.mediator.LoadPlanRouter
import io.cloudx.sdk.internal.mediator.MediatorAdLifecycleTracker
import io.cloudx.sdk.internal.mediator.MediatorAdViewWrapperFactory
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.banner
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.renderer.track
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import kotlinx.coroutines.flow.StateFlow

/**
 * Factory for creating AdView managers and the banner adapters they load.
 * Handles creation of:
 * - CXAdLoader for standard banner ads, routed through a load plan when one is configured
 * - AuctionCoordinator with bid token support
 * - Adapters for the winning bid's ad network
 */
internal class AdViewManagerFactory(
    private val appKey: String,
    private val configStore: ConfigStore,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val waterfallStartCoordinator: WaterfallRequestStartCoordinator? = null,
    private val currentAdapterReady: (AdNetwork) -> Boolean = { true },
    private val currentAdapterInitFailed: (AdNetwork) -> Boolean = { false },
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.None,
    private val mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null
) {

    // Creates one manager per call with its own coordinator, loaders and wrapper factory. The
    // placement, custom-data and extras providers are lambdas, so their values are read each time
    // a bid's adapter or a mediator attempt is built, not when the manager is created.
    fun createAdViewManager(
        context: Context,
        adUnit: Config.AdUnit.AdView,
        adType: AdType,
        adViewContainer: CXAdViewContainer,
        bannerVisibility: StateFlow<Boolean>,
        placementProvider: () -> String,
        customDataProvider: () -> String,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
        adaptiveRequestProvider: () -> AdaptiveBannerRequest? = { null },
        allowFillTransfer: Boolean = true,
        autoRefreshStoppedAtStart: () -> Boolean = { false },
    ): AdViewManager {
        // This value is read once from the ad unit as it was passed in. It becomes the initial
        // refreshRateSeconds, while live changes arrive through liveSettings.refreshSeconds.
        val refreshRateMillis = adUnit.refreshRateMillis
        // Its refreshSeconds and autoRefreshDisabled are passed below as method references, so the
        // manager can read current values after it is built.
        val liveSettings = AdViewLiveSettings(configStore, adUnit)
        // The same size is used for auction adapters created through createAdapter and for
        // mediator wrappers built by the orchestrator path.
        val adSize = adType.size()

        // The snapshot provider rebuilds AuctionLoadSnapshot from configStore on every call, so
        // each auction sees the config current at that moment. The Nefta service provider always
        // returns null on this banner path.
        val auctionCoordinator = AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitCxName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaServiceProvider = { null },
            bidApi = createBidApi(context, configStore, adUnit, eventTelemetryTracker, configSignalSink),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
            auctionSnapshotProvider = {
                AuctionLoadSnapshot.from(
                    configStore,
                    adUnit.id,
                    adType
                )
            },
        )

        // For each bid, createAdapter builds only a wrapper and its tracker. The real network
        // adapter is built later through the listener lambda passed to AdViewAdapterWrapper, which
        // calls this class's createAdapter with the wrapper's listener.
        val cxAdLoader = CXAdLoader<AdViewWrapper>(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            sessionMetricsTracker = sessionMetricsTracker,
            createAdapter = { bidContext ->
                val runtimePlacement = placementProvider()
                val runtimeCustomData = customDataProvider()
                val utilizedBid = bidContext.bid
                // Native creatives shown in a banner slot (CloudX native or non-CloudX `mtype == Native`).
                val isNonRendererInBanner =
                    (
                        utilizedBid.adNetwork == AdNetwork.CloudX &&
                            utilizedBid.creativeType == CreativeType.NATIVE
                        ) ||
                        (
                            utilizedBid.adNetwork != AdNetwork.CloudX &&
                                utilizedBid.mtype == OpenRtbMarkupType.Native
                        )
                val utilizedCxAd = bidContext.toCloudXAd(adType.toCloudXAdFormat(), runtimePlacement, runtimeCustomData)
                val tracker = AdLifecycleTracker(
                    bidContext.toAdLifecycleTrackingContext(),
                    sessionMetricsTracker,
                    eventTelemetryTracker,
                    metricsTelemetryTracker,
                    realizedPriceFeed,
                )
                val bidPayload = bidContext.bidPayload
                val networkRequestStartGate = bidContext.networkRequestStartGate ?: NetworkRequestStartGate()
                val effectiveTtl = utilizedBid.effectiveTtl
                val bidReceivedAtElapsedRealtime = bidContext.bidReceivedAtElapsedRealtime
                val isVast = bidContext.bid.adNetwork == AdNetwork.CloudX &&
                    bidContext.bid.creativeType == CreativeType.VAST
                val wrapper = AdViewAdapterWrapper(
                    utilizedCxAd,
                    runtimeCustomData,
                    tracker,
                    bidPayload,
                    adViewContainer,
                    isVast,
                    !isNonRendererInBanner,
                    networkRequestStartGate,
                    { listener ->
                        createAdapter(context, bidContext, adSize, adType, adUnit.name, listener)
                    },
                    ttl = effectiveTtl,
                    bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
                )
                LoadedAd(wrapper, utilizedCxAd)
            },
            optimisticLoadingEnabledProvider = {
                configStore.current.config.deviceConfig.optimisticLoadingEnabled
            },
            // Bidder config revision from the initial config's bidder initData.
            currentAdapterConfigRevision = { network: AdNetwork ->
                configStore.initial.config.bidders[network]?.initData?.getString("configRevision") ?: network.networkName
            },
            currentAdapterReady = currentAdapterReady,
            currentAdapterInitFailed = currentAdapterInitFailed,
            hasAdapter = ::hasAdapterFor,
            waterfallStartCoordinator = waterfallStartCoordinator,
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
            adLoadFallbackTimeoutMillis = adUnit.adLoadFallbackTimeoutMillis,
        )

        // Built once and shared by every OrchestratorAdLoader the router creates for this unit.
        // Each attempt's placement and custom data are read from the providers when that attempt's
        // wrapper is built.
        val mediatorAdViewWrapperFactory = MediatorAdViewWrapperFactory(context, mediatorFactories)

        // Units with a load plan run through an orchestrating loader; the rest use the auction loader.
        val adLoader: AdLoader<AdViewWrapper> = LoadPlanRouter(
            cxAdLoader,
            { AuctionLoadSnapshot.from(configStore, adUnit.id, adType) },
            { loadPlan: Config.LoadPlan ->
                OrchestratorAdLoader(
                    adUnit.id,
                    adUnit.name,
                    adType,
                    loadPlan,
                    cxAdLoader,
                    { attempt, tracker ->
                        mediatorAdViewWrapperFactory.create(
                            adUnit.id,
                            adSize,
                            attempt,
                            tracker,
                            adViewContainer,
                            placementProvider(),
                            customDataProvider(),
                        )
                    },
                    { attemptContext, payload, outcome ->
                        MediatorAdLifecycleTracker(
                            attemptContext,
                            adType,
                            sessionMetricsTracker,
                            eventTelemetryTracker,
                            metricsTelemetryTracker,
                            orchestratorImpressionRegistry,
                            payload,
                            outcome,
                        )
                    },
                    eventTelemetryTracker,
                    TimeProviderService(),
                    auctionSnapshotProvider = { AuctionLoadSnapshot.from(configStore, adUnit.id, adType) },
                )
            },
            adUnit.loadPlan,
        )

        // refreshRateSeconds is refreshRateMillis / 1000. For integral values this truncates, so
        // 30500 ms gives 30 s and any value under 1000 gives 0. fillTransferEnabled re-reads
        // configStore.current on each call and falls back to the original adUnit when the id is no
        // longer present. For example, a unit that gains a load plan in a later config stops
        // allowing fill transfer without being rebuilt.
        return AdViewManager(
            adViewManagerId = adUnit.id,
            adType = adType,
            adLoader = adLoader,
            isVisibleState = bannerVisibility,
            refreshRateSeconds = refreshRateMillis / 1000,
            refreshRateSecondsProvider = liveSettings::refreshSeconds,
            autoRefreshDisabled = adUnit.autoRefreshDisabled,
            autoRefreshDisabledProvider = liveSettings::autoRefreshDisabled,
            metricsTelemetryTracker = metricsTelemetryTracker,
            refreshWhenHiddenEnabledProvider = {
                configStore.current.config.deviceConfig.refreshWhenHiddenEnabled
            },
            allowFillTransfer = allowFillTransfer,
            // Fill transfer applies only while the unit (as currently configured) has no load plan.
            fillTransferEnabled = {
                allowFillTransfer &&
                    (configStore.current.config.adUnits[adUnit.id] ?: adUnit).loadPlan == null
            },
            fillSourceNotifier = BroadcastFillSourceNotifier(context),
            liveSettingsReader = AdUnitLiveSettings.reader(
                configStore,
                adUnit,
                false,
                true,
            ),
            adViewContainer = adViewContainer,
            autoRefreshStoppedAtStart = autoRefreshStoppedAtStart,
        )
    }

    /**
     * Builds the adapter for the winning bid: CloudX bids go through the in-SDK renderer (native
     * creatives through the native bridge), non-CloudX native bids through the network's native
     * factory, everything else through the network's banner factory.
     */
    internal fun createAdapter(
        context: Context,
        bidContext: BidContext,
        adViewSize: CloudXAdViewSize,
        adType: AdType,
        adUnitName: String,
        listener: CloudXAdViewAdapterListener,
    ): CloudXAdViewAdapter {
        // The branches run in a fixed order: network first, then markup type. A CloudX bid never
        // reaches the mtype check, whatever its mtype says. hasAdapterFor relies on this same
        // order.
        val bid = bidContext.bid
        if (bid.adNetwork == AdNetwork.CloudX) {
            // A CloudX bid with a null creativeType throws IllegalArgumentException before any
            // adapter is built.
            val ct = bid.creativeType
                ?: throw IllegalArgumentException("CloudX bid missing creativeType -- should be filtered in jsonToBidResponse")
            // This branch matches the isNonRendererInBanner rule for CloudX bids in
            // createAdViewManager. That means wrappers for these bids get the negated flag as
            // false.
            if (ct == CreativeType.NATIVE) {
                // CloudX native ad rendered in a banner slot. A native that can't be rendered in
                // this slot throws; the parse-failure path fires `renderer_native_parse_error`
                // before rethrowing.
                val rendererCtx = buildRendererTelemetryContext(
                    bid = bid,
                    auctionId = bidContext.auctionId,
                    adType = adType.name,
                    auctionPayload = bidContext.auctionPayload,
                )
                // One telemetry instance is used both for parse and renderability errors here and
                // by the native factory it is handed to below, so all events share one renderer
                // context.
                val rendererTelemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    context = rendererCtx,
                )

                // The IllegalStateException is tracked and then rethrown unchanged, so the caller
                // still sees the failure. Other exception types from parsing are not caught or
                // tracked here.
                val parsedNativeAdm = try {
                    CloudXRendererNativeAdapter.parseAndValidateAdm(bid.adm)
                } catch (illegalState: IllegalStateException) {
                    // A cause means the adm could not be parsed; no cause means it parsed but held
                    // no renderable asset.
                    val reason = if (illegalState.cause != null) "parse_failure" else "no_renderable_asset"
                    // The reason sent here comes from the cause check above. An exception that
                    // wraps a cause reports parse_failure; one without a cause reports
                    // no_renderable_asset.
                    rendererTelemetry.track("renderer_native_parse_error", reason)
                    throw illegalState
                }

                // A blank URL is treated the same as a missing one. Only a non-blank URL is passed
                // through RendererClickUrlPolicy.toImageUrl, and a null result from it also counts
                // as no image.
                val mainImageUrl = parsedNativeAdm.mainImageUrl
                    ?.takeUnless { it.isBlank() }
                    ?.let { RendererClickUrlPolicy.toImageUrl(it) }
                val hasImage = mainImageUrl != null
                // A title or call to action makes the ad renderable at any size, but body text
                // counts only outside the standard size. For example, in a standard slot an ad
                // with only a body and an image fails both checks and throws. In a larger slot the
                // same ad passes through hasText alone.
                val hasText = !parsedNativeAdm.title.isNullOrBlank() ||
                    !parsedNativeAdm.callToAction.isNullOrBlank() ||
                    (adViewSize != CloudXAdViewSize.standard && !parsedNativeAdm.body.isNullOrBlank())
                // Outside the standard size, the main image alone is enough to render.
                val hasImageForSlot = adViewSize != CloudXAdViewSize.standard && hasImage
                // This check runs after parsing succeeded, so this failure is reported with its
                // own reason, not_renderable_in_slot, before the throw.
                if (!hasText && !hasImageForSlot) {
                    rendererTelemetry.track("renderer_native_parse_error", "not_renderable_in_slot")
                    throw IllegalStateException("CloudX native bid is not renderable in a $adViewSize slot")
                }

                // The params carry the banner's own context and no local extras. The component
                // label marks this as the CloudX native-in-banner path in adapter logs and
                // telemetry.
                val rendererNativeParams = AdapterParamsFactory.createAdViewParams(
                    context = context,
                    adUnitId = bidContext.adUnitId,
                    adm = bid.adm,
                    serverExtras = bid.adapterExtras,
                    localExtras = emptyMap(),
                    adViewSize = adViewSize,
                    listener = listener,
                    component = "CloudXRendererNativeInBanner",
                )
                // NativeAdViewBridge adapts the native factory into a CloudXAdViewAdapter, which
                // lets a native creative fill a banner slot.
                val rendererNativeFactory = CloudXRendererNativeAdapterFactory(rendererTelemetry)
                return NativeAdViewBridge(
                    delegateParams = rendererNativeParams,
                    wrapped = rendererNativeFactory,
                )
            }
            // Non-native CloudX creatives, such as VAST, go through the renderer's banner factory.
            // The OMID and mute flags are read from the current device config each time an adapter
            // is created.
            val factory = adapterFactories.renderer.banner
            val omidInlineVideoEnabled =
                configStore.current.config.deviceConfig.omidInlineVideoEnabled
            // The telemetry context is built fresh here with the same inputs as the native branch,
            // so renderer events from both paths carry matching fields.
            return factory.create(
                context = context,
                adm = bid.adm,
                listener = listener,
                creativeType = ct,
                playerConfig = bid.playerConfig,
                adViewSize = adViewSize,
                telemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bid = bid,
                        auctionId = bidContext.auctionId,
                        adType = adType.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                ),
                auctionId = bid.id,
                bidAdDomain = bid.adomain,
                omidInlineVideoEnabled = omidInlineVideoEnabled,
                playMuted = configStore.current.config.deviceConfig.inlineVideoMuteEnabled,
            )
        }
        // A non-CloudX native bid takes the native adapter path, bridged into the banner slot.
        if (bid.mtype == OpenRtbMarkupType.Native) {
            // A missing native factory throws IllegalStateException through error(). The banner
            // path below throws IllegalArgumentException instead. When no native factory is
            // registered, hasAdapterFor returns false for these bids.
            val factory = nativeFactoryFor(bid.adNetwork)
                ?: error("No native ad factory registered for '${bid.networkNameRaw}' — required for native-in-banner routing")
            // The native adapter gets the Application context rather than the banner's context.
            val appContext = context.applicationContext
            // These params differ from the plain banner path only in using the Application
            // context. The component label keeps the BannerAdapter suffix used by the banner path.
            val adapterParams = AdapterParamsFactory.createAdViewParams(
                context = appContext,
                adUnitId = bidContext.adUnitId,
                adm = bid.adm,
                serverExtras = bid.adapterExtras,
                localExtras = emptyMap(),
                adViewSize = adViewSize,
                listener = listener,
                component = "${bid.adNetwork.networkName}BannerAdapter",
            )
            // The bridge receives the params and the network's native factory, so the native
            // adapter is built inside the bridge rather than here.
            return NativeAdViewBridge(
                delegateParams = adapterParams,
                wrapped = factory,
            )
        }
        // The params are built before the factory lookup, so a missing banner factory still throws
        // after this step and not before it.
        val adapterParams = AdapterParamsFactory.createAdViewParams(
            context = context,
            adUnitId = bidContext.adUnitId,
            adm = bid.adm,
            serverExtras = bid.adapterExtras,
            localExtras = emptyMap(),
            adViewSize = adViewSize,
            listener = listener,
            component = "${bid.adNetwork.networkName}BannerAdapter",
        )
        // Reached only by non-CloudX bids whose mtype is not Native. A network missing from
        // adapterFactories.banners fails here with IllegalArgumentException.
        val factory = bannerFactoryFor(bid.adNetwork)
            ?: throw IllegalArgumentException("No banner adapter for ${bid.adNetwork}")
        return factory.create(adapterParams)
    }

    /**
     * True iff an adapter can be built for [bid]: CloudX always (its renderer is in-SDK),
     * native bids when a native factory is registered for the network, other bids when a
     * banner factory is registered.
     */
    internal fun hasAdapterFor(bid: Bid): Boolean {
        // CloudX is checked first, as in createAdapter, so any CloudX bid counts as buildable even
        // if its mtype is Native. A CloudX bid with a null creativeType still returns true here,
        // although createAdapter throws for it.
        if (bid.adNetwork == AdNetwork.CloudX) return true
        // Native bids from other networks depend only on the native map. A network registered only
        // in the banner map therefore returns false for its native bids.
        if (bid.mtype == OpenRtbMarkupType.Native) return nativeFactoryFor(bid.adNetwork) != null
        return bannerFactoryFor(bid.adNetwork) != null
    }

    // Lookup by network in the banners map. It returns null when the network has no registered
    // banner factory.
    private fun bannerFactoryFor(network: AdNetwork): CloudXAdViewAdapterFactory? =
        adapterFactories.banners[network]

    // Lookup by network in the nativeAds map. A null result makes createAdapter fail through
    // error() and makes hasAdapterFor return false for native bids.
    private fun nativeFactoryFor(network: AdNetwork): CloudXNativeAdAdapterFactory? =
        adapterFactories.nativeAds[network]
}
