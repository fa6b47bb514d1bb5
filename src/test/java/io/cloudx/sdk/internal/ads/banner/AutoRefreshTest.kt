/*
 * Drives AdViewManager on Robolectric's main looper, moving virtual time forward to check banner
 * refresh. It covers the 30-second interval, stop and start, destroy, a failed load retried at the
 * next interval, a manager stopped at start, the waits while hidden or while the ad is displayed
 * over the app, and the refresh-when-hidden setting. Every successful load creates a new Wrapper
 * that is kept in the loader's list, so tests count loads and read each wrapper's attach, destroy
 * and visibility state. The shared visible flow sets the banner's visibility.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** A banner's refresh: its interval, start and stop, and the waits while hidden or displayed over the app. */
@RunWith(RobolectricTestRunner::class)
class AutoRefreshTest {

    /**
     * The same banner ad is returned for every load.
     */
    private object Ad : CloudXAd {
        override val adFormat = CloudXAdFormat.BANNER
        override val adUnitId = "banner"
        override val placement: String? = null
        override val adUnitName: String? = null
        override val networkPlacement: String? = null
        override val revenue = 0.0
        override val networkName = "test"
        override val creativeId: String? = null
        override val revenuePrecision: String? = null
        override val customData: String? = null
    }

    /**
     * Records attach, destroy and visible calls. It keeps the refresh-suspension listener the
     * manager registers so the test can later hold and release refresh by calling it.
     */
    private class Wrapper : AdViewWrapper {
        var attached = false
        var destroyed = false
        var visibleCalls = 0
        var suspension: ((Boolean) -> Unit)? = null
        override val event = MutableSharedFlow<AdViewWrapperEvent>()
        override val lastErrorEvent = MutableStateFlow<CloudXError?>(null)
        override val suspendsRefreshWhileDisplayed = true
        /**
         * A deadline at Long.MAX_VALUE, so the ad never expires during a test.
         */
        override val deadline = BidDeadline(Long.MAX_VALUE, TimeProviderService())
        override val viewContext: Context? = null
        override val isTransferable = false
        override val loadedAtUptimeMs = 1L
        override val currentAdSnapshot: CloudXAd = Ad
        override var adQualityRequest: CloudXAdQualityRequest? = null
        override var adQualityRevoker: ((String) -> Unit)? = null
        override val didFireImpression = false
        override fun trackDestroyed(reason: String) = Unit
        override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> = CXResult.Success(Ad)
        override fun rebindAdViewContainer(container: CXAdViewContainer) = Unit
        override fun attachToAdViewContainer() { attached = true }
        override fun onVisibleInAdViewContainer() { visibleCalls++ }
        override fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?) { suspension = listener }
        override fun suspendRendering() = Unit
        override fun resumeRendering() = Unit
        override fun destroy() { destroyed = true }
    }

    /**
     * noFill makes each load fail with NO_FILL without creating a wrapper. attempts counts every
     * call, failed or not.
     */
    private class Loader : AdLoader<AdViewWrapper> {
        val wrappers = mutableListOf<Wrapper>()
        var noFill = false
        var attempts = 0
        override val lastAuctionSnapshot = CXAdLoader.AuctionSnapshot()
        override suspend fun load(loadStartTimeMs: Long, orchestrationId: String?): CXResult<LoadedAd<AdViewWrapper>> {
            attempts++
            if (noFill) return CXResult.Failure(CloudXErrorCode.NO_FILL.toCloudXError())
            val wrapper = Wrapper().also { wrappers += it }
            return CXResult.Success(LoadedAd(wrapper, Ad))
        }
        override fun release(loadedAd: LoadedAd<out AdViewWrapper>) = Unit
        override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) = Unit
    }

    private val loader = Loader()
    private val visible = MutableStateFlow(true)

    /**
     * 30-second refresh with fixed live settings. The two flags pick stopped-at-start and
     * refresh-when-hidden for a single test.
     */
    private fun manager(stoppedAtStart: Boolean = false, refreshWhenHidden: Boolean = false) = AdViewManager(
        adViewManagerId = "banner",
        adType = AdType.Banner,
        adLoader = loader,
        isVisibleState = visible,
        refreshRateSeconds = 30,
        refreshWhenHiddenEnabledProvider = { refreshWhenHidden },
        fillSourceNotifier = NoopFillSourceNotifier,
        liveSettingsReader = AdUnitLiveSettings.fixed({ false }, 0, PreloadConfig(false, false, 0, false), 0, 0),
        adViewContainer = object : CXAdViewContainer {
            override fun onAdd(view: android.view.View) = Unit
            override fun onRemove(view: android.view.View) = Unit
        },
        autoRefreshStoppedAtStart = { stoppedAtStart },
    )

    /**
     * Moves the main looper's clock forward and runs every task that falls due.
     */
    private fun idleFor(seconds: Long) = ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS)

    @Test
    fun refreshRunsOnItsIntervalUntilStoppedAndResumesWhenStarted() {
        val manager = manager()
        // Runs the initial load with no time passing.
        ShadowLooper.idleMainLooper()
        assertEquals(1, loader.wrappers.size)
        assertTrue(loader.wrappers[0].attached)

        idleFor(30)
        assertEquals(2, loader.wrappers.size)
        // The refreshed ad replaces the one before it.
        assertTrue(loader.wrappers[0].destroyed)
        assertTrue(loader.wrappers[1].attached)

        manager.stopAutoRefresh()
        // Three whole intervals pass with no load, and the shown ad is kept rather than destroyed.
        idleFor(90)
        assertEquals(2, loader.wrappers.size)
        assertFalse(loader.wrappers[1].destroyed)

        manager.startAutoRefresh()
        // After a start, the next refresh comes one full interval later.
        idleFor(30)
        assertEquals(3, loader.wrappers.size)

        manager.destroy()
        // After destroy no refresh runs, and the current ad is destroyed.
        idleFor(60)
        assertEquals(3, loader.wrappers.size)
        assertTrue(loader.wrappers[2].destroyed)
    }

    @Test
    fun aFailedLoadIsReportedAndRetriedAtTheNextInterval() {
        loader.noFill = true
        val failures = mutableListOf<String>()
        // The listener is set before the looper runs, so it catches the very first failure.
        manager().listener = object : CloudXAdViewListener {
            override fun onAdLoaded(ad: CloudXAd) = Unit
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { failures += "$adUnitId ${error.code}" }
            override fun onAdDisplayed(ad: CloudXAd) = Unit
            override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = Unit
            override fun onAdClicked(ad: CloudXAd) = Unit
            override fun onAdExpanded(ad: CloudXAd) = Unit
            override fun onAdCollapsed(ad: CloudXAd) = Unit
        }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("banner NO_FILL"), failures)
        loader.noFill = false
        idleFor(30)
        // The failed attempt made no wrapper, so the retry's ad is the only one in the list.
        assertEquals(2, loader.attempts)
        assertTrue(loader.wrappers.single().attached)
    }

    @Test
    fun stoppedAtStartLoadsOneAdAndNoMore() {
        manager(stoppedAtStart = true)
        // The initial ad still loads, but three intervals bring no refresh.
        idleFor(90)
        assertEquals(1, loader.wrappers.size)
    }

    @Test
    fun refreshWaitsWhileHiddenOrDisplayedOverTheApp() {
        visible.value = false
        manager()
        // Hidden from the start: the initial load still happens, but the interval does not trigger
        // refresh.
        ShadowLooper.idleMainLooper()
        assertEquals(1, loader.wrappers.size)
        idleFor(60)
        assertEquals(1, loader.wrappers.size)

        visible.value = true
        ShadowLooper.idleMainLooper()
        // Becoming visible refreshes at once, without the clock moving, and the new ad is told it
        // is visible.
        assertEquals(2, loader.wrappers.size)
        assertTrue(loader.wrappers[1].visibleCalls > 0)

        // The ad opened over the app (Show): refresh holds until it is closed (Hide).
        loader.wrappers[1].suspension!!(true)
        idleFor(60)
        assertEquals(2, loader.wrappers.size)
        loader.wrappers[1].suspension!!(false)
        ShadowLooper.idleMainLooper()
        assertEquals(3, loader.wrappers.size)
    }

    @Test
    fun refreshWhenHiddenSettingLetsAHiddenBannerRefresh() {
        visible.value = false
        manager(refreshWhenHidden = true)
        idleFor(30)
        // With the setting on, a hidden banner refreshes on the plain 30-second interval.
        assertEquals(2, loader.wrappers.size)
    }
}
