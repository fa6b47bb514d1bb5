/*
 * Creates banner AdViewManagers and applies auto-refresh start or stop requests once
 * initialization has finished. The factory extension passes the shared AutoRefreshRequests'
 * latestIsStop check into the manager, so an auto-refresh start is aborted while a stop is the
 * latest request. launchAutoRefreshAfterInit submits each request, waits for the init job, and
 * acts only if its token is still the latest.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.config.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Constructs an [AdViewManager] whose auto-refresh start is aborted while the latest request is a stop.
 */
internal fun AdViewManagerFactory.createForAdView(
    autoRefreshRequests: AutoRefreshRequests,
    context: Context,
    adUnit: Config.AdUnit.AdView,
    adType: AdType,
    adViewContainer: CXAdViewContainer,
    bannerVisibility: StateFlow<Boolean>,
    placementProvider: () -> String,
    customDataProvider: () -> String,
    pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    adaptiveRequestProvider: () -> AdaptiveBannerRequest?,
    allowFillTransfer: Boolean
): AdViewManager = createAdViewManager(
    context = context,
    adUnit = adUnit,
    adType = adType,
    adViewContainer = adViewContainer,
    bannerVisibility = bannerVisibility,
    placementProvider = placementProvider,
    customDataProvider = customDataProvider,
    pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
    adaptiveRequestProvider = adaptiveRequestProvider,
    allowFillTransfer = allowFillTransfer,
    autoRefreshStoppedAtStart = autoRefreshRequests::latestIsStop
)

/**
 * Starts/stops auto-refresh only after [initJob] completes. Results of submissions that are no longer the latest
 * are ignored via the token.
 */
internal fun CoroutineScope.launchAutoRefreshAfterInit(
    initJob: Job,
    requests: AutoRefreshRequests,
    start: Boolean,
    managerProvider: () -> AdViewManager?
): Job = requests.submit(start) { token ->
    launch {
        // Suspends until initialization completes, so start or stop is never applied before the
        // manager can be obtained.
        initJob.join()
        // A request submitted while waiting makes this one stale, so only the last start or stop
        // takes effect.
        if (!requests.isLatest(token)) return@launch
        val m = managerProvider()
        // With no manager the request is dropped and not retried.
        if (m != null) {
            if (start) m.startAutoRefresh() else m.stopAutoRefresh()
        }
    }
}
