package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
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
 * [adViewContainer] and replaces the one before it.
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
        when (val result = adLoader.load()) {
            is CXResult.Success -> show(result.value)
            is CXResult.Failure -> {
                logger.d("Load failed: ${result.error.formattedMessage}")
                listener?.onAdLoadFailed(adViewManagerId, result.error)
            }
        }
    }

    private fun show(loaded: LoadedAd<out AdViewWrapper>) {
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
        fillSourceNotifier.notifyLoadSuccess(adViewManagerId, loaded.telemetry?.auction?.auctionId.orEmpty(), "auction")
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
        current?.let(::discard)
        current = null
        listener = null
    }
}
