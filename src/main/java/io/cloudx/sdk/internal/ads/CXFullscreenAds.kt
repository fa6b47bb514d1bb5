/*
 * Builds fullscreen ads on top of per-session shared state. SessionAdShared and
 * FullscreenAdFactories are each cached against the CXSdkContext they were built from: every call
 * with that context gets the same instance, and a new context builds new ones. QueuedFullscreenAd
 * is what the publisher holds. It keeps the listeners and the reload flag itself, and builds its
 * manager lazily in managerOrNull once the SDK has a context and the config lists the ad unit. At
 * that point it copies those settings over and then forwards calls. A load made before then is
 * queued on a main-thread scope and handed to resolveQueuedLoad.
 */
package io.cloudx.sdk.internal.ads

import android.app.Activity
import android.content.Context
import io.cloudx.sdk.CloudXAdExpirationListener
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.cachedbid.AndroidAutoTimeProvider
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuse
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidStore
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.bid.ContextBidSignalsProvider
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * What every ad of one initialized session shares, whatever its format: session metrics, realized
 * prices, impressions of orchestrations and the wait for a network's adapter init.
 */
internal class SessionAdShared private constructor(sdkContext: CXSdkContext) {
    /**
     * One readiness tracker per session is read by every factory, both through awaitInit and
     * through the isReady, isFailed and isStarted references passed to them.
     */
    val readiness = sdkContext.adapterReadiness
    val timeProvider = TimeProviderService()
    val sessionMetricsTracker = SessionMetricsTracker()
    val realizedPriceFeed = RealizedPriceFeed()
    val impressions = OrchestratorImpressionRegistry()
    val mediatorFactories = CXSdk.instance.mediatorFactories

    /** Waits for the network's adapter init; a network whose init never started has nothing to wait for. */
    val awaitInit: suspend (AdNetwork) -> AdapterInitOutcome = { network ->
        if (!readiness.isStarted(network)) {
            // A network whose init never started returns at once with zero wait and not failed,
            // without suspending.
            AdapterInitOutcome(0L, false)
        } else {
            // The wait is measured around awaitInitConcluded: a start at 500 and an end at 740
            // give 240 ms. isFailed is read after the wait, so it reflects the concluded init.
            val start = timeProvider.uptimeMillis()
            readiness.awaitInitConcluded(network)
            AdapterInitOutcome(timeProvider.uptimeMillis() - start, readiness.isFailed(network))
        }
    }

    /**
     * Only the latest session's shared parts are kept.
     */
    companion object {
        /**
         * A call with a different context replaces the held pair, so a caller holding an older
         * context gets a fresh instance.
         */
        @Volatile
        private var current: Pair<CXSdkContext, SessionAdShared>? = null

        /** The shared parts of [sdkContext]'s session, built once per session. */
        fun of(sdkContext: CXSdkContext): SessionAdShared = synchronized(this) {
            // Contexts are compared by identity. The check and the store run under one lock, so
            // two threads asking at once get the same instance.
            current?.takeIf { it.first === sdkContext }?.second
                ?: SessionAdShared(sdkContext).also { current = sdkContext to it }
        }
    }
}

/**
 * The fullscreen ad factories of one initialized session, with the session's shared parts and the
 * saved bids.
 */
internal class FullscreenAdFactories(context: Context, sdkContext: CXSdkContext) {
    /**
     * The application context is stored rather than the one passed in, so an Activity passed here
     * is not retained by these session-long factories.
     */
    private val appContext = context.applicationContext
    /**
     * The ad-view factories call SessionAdShared.of as well, so the fullscreen, banner and native
     * ads of one session share one metrics tracker, price feed, impression registry and init wait.
     */
    private val shared = SessionAdShared.of(sdkContext)
    private val readiness = shared.readiness
    private val timeProvider = shared.timeProvider
    private val sessionMetricsTracker = shared.sessionMetricsTracker
    private val realizedPriceFeed = shared.realizedPriceFeed
    private val impressions = shared.impressions
    private val appKey = sdkContext.configuration.appKey
    private val awaitInit = shared.awaitInit

    /**
     * Of the three fullscreen factories, only interstitials get a CachedBidReuse, built on a store
     * for this app key and told which networks' init has started.
     */
    val interstitials = InterstitialManagerFactory(
        context = appContext,
        appKey = appKey,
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
        orchestratorImpressionRegistry = impressions,
        timeProvider = timeProvider,
        configSignalSink = sdkContext.auctionConfigSignalHandler,
        cachedBidReuse = CachedBidReuse(
            CachedBidStore.create(appContext, appKey),
            readiness::isStarted,
            AndroidAutoTimeProvider(appContext),
            sdkContext.metricsTelemetryTracker::track,
            timeProvider,
        ),
    )

    /**
     * Rewarded ads get the same inputs as interstitials, except for cached-bid reuse.
     */
    val rewardedAds = RewardedManagerFactory(
        context = appContext,
        appKey = appKey,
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
        orchestratorImpressionRegistry = impressions,
        timeProvider = timeProvider,
        configSignalSink = sdkContext.auctionConfigSignalHandler,
    )

    /**
     * App-open ads get neither the waterfall start coordinator nor the current-adapter-ready check
     * that the other two receive.
     */
    val appOpens = AppOpenManagerFactory(
        context = appContext,
        appKey = appKey,
        configStore = sdkContext.configStore,
        adapterFactories = sdkContext.adapterFactories,
        sessionMetricsTracker = sessionMetricsTracker,
        eventTelemetryTracker = sdkContext.eventTelemetryTracker,
        metricsTelemetryTracker = sdkContext.metricsTelemetryTracker,
        bidSignalsProvider = ContextBidSignalsProvider(appContext),
        mediatorFactories = shared.mediatorFactories,
        orchestratorImpressionRegistry = impressions,
        bidTokenRefiller = null,
        realizedPriceFeed = realizedPriceFeed,
        awaitAdapterInitConcluded = awaitInit,
        currentAdapterInitFailed = readiness::isFailed,
        timeProvider = timeProvider,
        configSignalSink = sdkContext.auctionConfigSignalHandler,
    )

    companion object {
        // Only the latest session's factories are held; a different context replaces them.
        @Volatile
        private var current: Pair<CXSdkContext, FullscreenAdFactories>? = null

        /** The factories of [sdkContext], built once per session. */
        fun of(context: Context, sdkContext: CXSdkContext): FullscreenAdFactories = synchronized(this) {
            // The identity check and the store happen under one lock, so a concurrent first use
            // builds a single set of factories.
            current?.takeIf { it.first === sdkContext }?.second
                ?: FullscreenAdFactories(context, sdkContext).also { current = sdkContext to it }
        }
    }
}

/**
 * A fullscreen ad as the publisher holds it: created at any time, its manager is built from the
 * session's factory once the SDK is initialized. A load made before that waits for the init
 * (resolveQueuedLoad); the listeners set meanwhile reach the manager when it is built.
 */
internal class QueuedFullscreenAd<L : CloudXFullscreenAdListener>(
    context: Context,
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
    private val createManager: (FullscreenAdFactories, Config.AdUnit) -> CloudXFullscreenAd<L>?,
) : CloudXFullscreenAd<L> {
    private val appContext = context.applicationContext
    private val logger = CXLogger.forAdUnit("CloudXFullscreenAd", adUnitId)
    private val scope = ThreadUtils.createMainScope("QueuedFullscreenAd")
    /**
     * Null until managerOrNull builds one, and set back to null by destroy.
     */
    private var manager: CloudXFullscreenAd<L>? = null
    /**
     * The coroutine of a load that is waiting for init. load starts another only when this one is
     * no longer active.
     */
    private var queuedLoad: Job? = null
    private var destroyed = false
    /**
     * Kept so that a manager built after disableExpiredAdReload still gets the setting.
     */
    private var expiredAdReloadDisabled = false

    /**
     * The setter stores the value even with no manager yet, so managerOrNull can copy it over
     * later; once a manager exists, it is passed straight on.
     */
    override var listener: L? = null
        set(value) {
            field = value
            manager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            manager?.revenueListener = value
        }

    override var expirationListener: CloudXAdExpirationListener? = null
        set(value) {
            field = value
            manager?.expirationListener = value
        }

    /**
     * Null while the SDK has no context or config, or when the config does not list this id.
     */
    private fun adUnit(): Config.AdUnit? = CXSdk.instance.sdkContext?.configStore?.current?.config?.adUnits?.get(adUnitId)

    /** The manager, built on first use once the SDK is initialized and knows the ad unit. */
    private fun managerOrNull(): CloudXFullscreenAd<L>? {
        // Once built, the manager is returned as it is on every call.
        manager?.let { return it }
        // After destroy, no manager is built again.
        if (destroyed) return null
        val sdkContext = CXSdk.instance.sdkContext ?: return null
        val unit = adUnit() ?: return null
        // When createManager returns null, nothing is stored, and a later call tries again.
        return createManager(FullscreenAdFactories.of(appContext, sdkContext), unit)?.also { built ->
            built.listener = listener
            built.revenueListener = revenueListener
            built.expirationListener = expirationListener
            if (expiredAdReloadDisabled) built.disableExpiredAdReload()
            manager = built
        }
    }

    override fun load() {
        if (destroyed) return
        // A manager that exists or can be built now loads at once, with no queuing.
        managerOrNull()?.let { it.load(); return }
        // A second load while one is already waiting is dropped, so init resolves at most one
        // queued load per ad.
        if (queuedLoad?.isActive == true) return
        queuedLoad = scope.launch {
            // The callbacks let resolveQueuedLoad retry managerOrNull and report a missing ad unit
            // as LOAD_FAILED. They also let it stop once destroyed. Failures go to whichever
            // listener is set when they occur.
            resolveQueuedLoad(
                initState = CXSdk.instance.initState,
                initJob = Job().apply { complete() },
                timeoutMs = CXSdk.instance.queuedLoadTimeoutMs(adUnitId),
                managerProvider = ::managerOrNull,
                adUnitErrorProvider = {
                    if (adUnit() == null) CloudXErrorCode.LOAD_FAILED.toCloudXError("Ad unit $adUnitId is not in the config") else null
                },
                isDestroyed = { destroyed },
                onLoad = { it.load() },
                onLoadFailed = { error -> listener?.onAdLoadFailed(adUnitId, error) },
                onManagerUnavailable = {
                    listener?.onAdLoadFailed(adUnitId, CloudXErrorCode.LOAD_FAILED.toCloudXError("No $adFormat ad for $adUnitId"))
                },
                logger = logger,
            )
        }
    }

    /**
     * Calling this may build the manager as a side effect; it is false while none can be built.
     */
    override fun isAdReady(): Boolean = managerOrNull()?.isAdReady() == true

    override fun show(activity: Activity, placement: String?, customData: String?) {
        // Without a manager, the listener gets AD_NOT_READY with a placeholder ad that carries the
        // format, unit and placement.
        val built = managerOrNull()
        if (built != null) {
            built.show(activity, placement, customData)
        } else {
            listener?.onAdDisplayFailed(
                UnloadedErrorCloudXAd(adFormat, adUnitId, placement),
                CloudXErrorCode.AD_NOT_READY.toCloudXError(),
            )
        }
    }

    override fun setExtraParameter(key: String, value: Any?) {
        // Forwarded only when a manager exists or can be built at this moment.
        managerOrNull()?.setExtraParameter(key, value)
    }

    override fun disableExpiredAdReload() {
        expiredAdReloadDisabled = true
        // The flag is set first, so a manager built later also gets it through managerOrNull.
        manager?.disableExpiredAdReload()
    }

    override fun destroy() {
        // Setting destroyed first stops managerOrNull from building a new manager. Afterwards load
        // returns at once and isAdReady is false.
        destroyed = true
        queuedLoad?.cancel()
        manager?.destroy()
        manager = null
    }
}
