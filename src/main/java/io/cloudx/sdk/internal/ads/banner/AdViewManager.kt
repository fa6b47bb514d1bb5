package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.FillTtl
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * One banner or MREC ad view's loads: the first ad at once, then a fresh one every refresh
 * interval while auto-refresh runs. A refresh waits while the ad view is hidden (unless the config
 * lets it refresh hidden) and while the ad is displayed over the app. Each loaded ad goes into
 * [adViewContainer] and replaces the one before it. Loads keep to the unit's live concurrent-load
 * cap; with fill transfer on, an ad the user never saw is handed at destroy to the unit's next ad
 * view, whose load takes it before asking for a new one.
 */
internal class AdViewManager(
    private val adViewManagerId: String,
    private val adType: AdType,
    private val adLoader: AdLoader<AdViewWrapper>,
    private val isVisibleState: StateFlow<Boolean>,
    private val refreshRateSeconds: Long,
    private val refreshRateSecondsProvider: () -> Long = { refreshRateSeconds },
    private val autoRefreshDisabled: Boolean = false,
    private val autoRefreshDisabledProvider: () -> Boolean = { autoRefreshDisabled },
    private val metricsTelemetryTracker: MetricsTelemetryTracker? = null,
    private val refreshWhenHiddenEnabledProvider: () -> Boolean = { false },
    private val allowFillTransfer: Boolean = true,
    private val fillTransferEnabled: () -> Boolean = { allowFillTransfer },
    private val fillSourceNotifier: FillSourceNotifier,
    private val liveSettingsReader: () -> AdUnitLiveSettings,
    private val adViewContainer: CXAdViewContainer,
    autoRefreshStoppedAtStart: () -> Boolean = { false },
) : CloudXDestroyable {

    private val logger = CXLogger.forAdUnit("AdViewManager", adViewManagerId)
    private val scope = ThreadUtils.createMainScope("AdViewManager")
    private val coordinator = AdUnitCoordinators.forAdUnit(adViewManagerId)
    private val timeProvider = TimeProviderService()

    @Volatile
    var listener: CloudXAdViewListener? = null

    @Volatile
    private var autoRefreshOn = !autoRefreshDisabled && !autoRefreshStoppedAtStart()

    private var loadJob: Job? = null
    private var timerJob: Job? = null
    private var eventJob: Job? = null
    private var refreshCount = 0
    private var current: LoadedAd<out AdViewWrapper>? = null

    /** True while the shown ad is displayed over the app and holds refresh back. */
    private val displaySuspended = MutableStateFlow(false)

    @Volatile
    private var destroyed = false

    init {
        // The unit's fills wait in its coordinator for another ad view only while fill transfer is on.
        coordinator.cacheEnabledProvider = fillTransferEnabled
        // The ad is handed its visibility whenever the ad view becomes visible.
        scope.launch {
            isVisibleState.collect { visible -> if (visible) current?.wrapper?.onVisibleInAdViewContainer() }
        }
        requestLoad(isRefresh = false)
    }

    /** Auto-refresh is on: a fresh ad every interval, at once when none is shown. */
    fun startAutoRefresh() = ThreadUtils.runOnMain {
        if (destroyed) return@runOnMain
        autoRefreshOn = true
        if (loadJob?.isActive == true || timerJob?.isActive == true) return@runOnMain
        if (current == null) requestLoad(isRefresh = false) else scheduleRefresh()
    }

    /** Auto-refresh is off; the shown ad stays. A load under way still ends. */
    fun stopAutoRefresh() = ThreadUtils.runOnMain {
        autoRefreshOn = false
        timerJob?.cancel()
        timerJob = null
    }

    val isAutoRefreshRunning: Boolean get() = autoRefreshOn && !destroyed

    private fun requestLoad(isRefresh: Boolean) {
        if (destroyed || loadJob?.isActive == true) return
        loadJob = scope.launch {
            if (isRefresh) awaitRefreshAllowed()
            loadOnce()
            scheduleRefresh()
        }
    }

    private suspend fun awaitRefreshAllowed() {
        if (!refreshWhenHiddenEnabledProvider()) isVisibleState.first { it }
        displaySuspended.first { !it }
    }

    private fun scheduleRefresh() {
        if (destroyed || !autoRefreshOn || autoRefreshDisabledProvider()) return
        // The first interval is the one the manager was built with; later ones follow the config.
        val seconds = if (refreshCount == 0) refreshRateSeconds else refreshRateSecondsProvider()
        if (seconds <= 0) return
        timerJob = scope.launch {
            delay(seconds * 1000)
            refreshCount++
            timerJob = null
            requestLoad(isRefresh = true)
        }
    }

    private suspend fun loadOnce() {
        adoptTransferredFill()?.let { (loaded, source) ->
            show(loaded, source)
            return
        }
        val cap = liveSettingsReader().maxConcurrentLoads
        val token = coordinator.tryBeginPublisherLoad(cap)
        if (token == null) {
            logger.w("Load rejected: per-ad-unit concurrent load cap reached ($cap)")
            metricsTelemetryTracker?.track(TelemetryMetric.LoadRejectedConcurrency(adViewManagerId, cap))
            listener?.onAdLoadFailed(
                adViewManagerId,
                CloudXErrorCode.LOAD_REJECTED_CONCURRENCY.toCloudXError("Concurrent ad load limit reached for ad unit $adViewManagerId."),
            )
            return
        }
        val startMs = timeProvider.uptimeMillis()
        val result = try {
            adLoader.load()
        } finally {
            token.finish()
        }
        val auction = (result as? CXResult.Success)?.value?.telemetry?.auction
        metricsTelemetryTracker?.track(
            TelemetryMetric.MethodLoad(
                auction, auction?.configPayload, timeProvider.uptimeMillis() - startMs,
                (result as? CXResult.Failure)?.error?.toTelemetryError(),
            )
        )
        when (result) {
            is CXResult.Success -> show(result.value)
            is CXResult.Failure -> {
                logger.d("Load failed: ${result.error.formattedMessage}")
                listener?.onAdLoadFailed(adViewManagerId, result.error)
            }
        }
    }

    /** The fill another ad view of this unit left unseen, with where it came from; null when none waits. */
    private fun adoptTransferredFill(): Pair<LoadedAd<out AdViewWrapper>, String>? {
        if (!fillTransferEnabled()) return null
        val entry = coordinator.adoptUncommitted(adType) ?: return null
        val wrapper = entry.wrapper as AdViewWrapper
        metricsTelemetryTracker?.track(TelemetryMetric.FillAdopted(entry.auctionContext))
        wrapper.resumeRendering()
        val telemetry = AdLoadTelemetry(
            entry.auctionContext, entry.auctionPayload, entry.bidPayload, entry.mediatorAttemptPayload,
            AppBackgroundLatch.mark(), entry.origin,
        )
        val loaded = LoadedAd(
            wrapper, wrapper.currentAdSnapshot, telemetry, entry.adOrigin,
            entry.auctionContext.orchestrationId, entry.winningBidderWireName,
        )
        return loaded to entry.source
    }

    /** Leaves [loaded], unseen, to the unit's next ad view; false when fill transfer can't take it. */
    private fun transferUnseenFill(loaded: LoadedAd<out AdViewWrapper>): Boolean {
        val wrapper = loaded.wrapper
        val telemetry = loaded.telemetry ?: return false
        if (!wrapper.isTransferable || wrapper.didFireImpression || wrapper.isDestroyed) return false
        val ttl = FillTtl.of(wrapper.deadline.remainingMs())
        if (ttl.ttlMs <= 0L) return false
        val entry = FillEntry.Loaded(
            wrapper, telemetry.auction, telemetry.auctionPayload, wrapper.bidPayload,
            telemetry.auction.auctionId.orEmpty(), timeProvider.elapsedRealtime(), ttl.ttlMs, null, "preserved",
            ttl.bidDeadlineBinding, loaded.winningBidderWireName, telemetry.mediatorAttemptPayload, telemetry.origin,
            adType, loaded.origin,
        )
        if (!coordinator.depositUncommitted(entry)) return false
        metricsTelemetryTracker?.track(TelemetryMetric.FillDeposited(telemetry.auction))
        wrapper.setRefreshSuspensionListener(null)
        // Taken out of this ad view's container until the next ad view shows it.
        wrapper.suspendRendering()
        return true
    }

    private fun show(loaded: LoadedAd<out AdViewWrapper>, source: String = "auction") {
        if (destroyed) {
            loaded.wrapper.destroy()
            adLoader.release(loaded)
            return
        }
        val previous = current
        current = loaded
        val wrapper = loaded.wrapper
        wrapper.rebindAdViewContainer(adViewContainer)
        wrapper.setRefreshSuspensionListener { displayed ->
            displaySuspended.value = displayed && wrapper.suspendsRefreshWhileDisplayed
        }
        displaySuspended.value = false
        observeEvents(loaded)
        previous?.let(::discard)
        wrapper.attachToAdViewContainer()
        if (isVisibleState.value) wrapper.onVisibleInAdViewContainer()
        fillSourceNotifier.notifyLoadSuccess(adViewManagerId, loaded.telemetry?.auction?.auctionId.orEmpty(), source)
        listener?.onAdLoaded(loaded.ad)
    }

    private fun observeEvents(loaded: LoadedAd<out AdViewWrapper>) {
        eventJob?.cancel()
        var ad: CloudXAd = loaded.ad
        eventJob = scope.launch {
            loaded.wrapper.event.collect { event ->
                when (event) {
                    is AdViewWrapperEvent.Impression -> {
                        ad = event.ad
                        coordinator.onImpression(ad.networkName, liveSettingsReader().preloadConfig)
                        listener?.onAdDisplayed(ad)
                    }
                    is AdViewWrapperEvent.Click -> listener?.onAdClicked(ad)
                    is AdViewWrapperEvent.Expand -> listener?.onAdExpanded(ad)
                    is AdViewWrapperEvent.Collapse -> listener?.onAdCollapsed(ad)
                    // An error before the load ended its load; one seen here came after it.
                    is AdViewWrapperEvent.Error -> listener?.onAdDisplayFailed(ad, event.error)
                    else -> Unit
                }
            }
        }
    }

    private fun discard(loaded: LoadedAd<out AdViewWrapper>) {
        loaded.wrapper.setRefreshSuspensionListener(null)
        loaded.wrapper.destroy()
        adLoader.release(loaded)
    }

    override fun destroy() {
        if (destroyed) return
        destroyed = true
        autoRefreshOn = false
        scope.cancel()
        current?.let { if (!transferUnseenFill(it)) discard(it) }
        current = null
        listener = null
    }
}
