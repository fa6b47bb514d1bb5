/*
 * Drives banner and native ads through CloudX's public API inside a Robolectric activity, against
 * a local CloudXAdService that serves one banner unit and one native unit. Each test first
 * initializes the SDK with its own app key. It then loads an ad, waits by pumping the main looper,
 * and checks the ordered listener callbacks collected in events. The banner test also moves the
 * looper clock forward to check one auto-refresh, and that stopAutoRefresh prevents any further
 * auction. tearDown deinitializes CloudX and closes the service after every test.
 */
package io.cloudx.sdk

import android.app.Activity
import android.view.View
import android.widget.TextView
import cloudx.adservice.CloudXAdService
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Banner, MREC and native ads through the public entry against the ad-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudXAdViewsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own service. The also block
     * points the SDK's init request at that service's initUrl before initialize is called.
     */
    private val service = CloudXAdService(
        adUnits = listOf(CloudXAdService.AdUnit("banner-1", "BANNER"), CloudXAdService.AdUnit("native-1", "NATIVE")),
        networks = listOf("cloudx"),
    ).also { CXDebugConfig.initServer = CXInitServer.Custom(it.initUrl) }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Listener callbacks are appended here in the order they arrive. The ordered assertions and
     * the timeout message in waitFor read this list.
     */
    private val events = mutableListOf<String>()

    @After
    fun tearDown() {
        // Deinitializing before the service closes lets the next test's initialize start from an
        // uninitialized SDK against its own fresh service.
        CloudX.deinitialize()
        service.close()
    }

    /** Each test has its own app key, so no config cached by another test (and its server) serves it. */
    private fun initialize(appKey: String) {
        var done = false
        CloudX.initialize(activity, CloudXInitializationConfiguration(appKey), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXInitializationConfiguration) { done = true }
            // Any init failure ends the test at once with the error's message instead of waiting
            // out the timeout.
            override fun onInitializationFailed(error: CloudXError) = throw AssertionError(error.formattedMessage)
        })
        waitFor { done }
    }

    /**
     * Polls done and idles the main looper each round so posted callbacks run. It sleeps 10 ms
     * between rounds so background network work can progress. After 20 s of wall time it fails and
     * prints the events recorded so far.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        assertTrue("timed out; events: $events", done())
    }

    @Test
    fun bannerLoadsShowsInItsViewRefreshesAndStops() {
        initialize("key-banner")
        val banner = CloudXAdView(activity, "banner-1")
        banner.listener = object : CloudXAdViewListener {
            override fun onAdLoaded(ad: CloudXAd) { events += "loaded" }
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { events += "failed ${error.formattedMessage}" }
            override fun onAdDisplayed(ad: CloudXAd) { events += "displayed" }
            override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) { events += "displayFailed" }
            override fun onAdClicked(ad: CloudXAd) { events += "clicked" }
            override fun onAdExpanded(ad: CloudXAd) { events += "expanded" }
            override fun onAdCollapsed(ad: CloudXAd) { events += "collapsed" }
        }
        activity.setContentView(banner)
        banner.load()
        // The test waits for "displayed" rather than "loaded", and from then on exactly one child
        // view, the rendered ad, is expected inside the banner.
        waitFor { "displayed" in events }
        assertEquals(1, banner.childCount)
        // A click on the rendered child must reach onAdClicked. Idling the looper delivers that
        // callback before the order check.
        banner.getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("loaded", "displayed", "clicked"), events)

        // Advances the looper's clock by 30 s so the banner's refresh timer can fire. The refresh
        // must display a second ad while the banner still holds exactly one child.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        waitFor { events.count { it == "displayed" } == 2 }
        assertEquals(1, banner.childCount)

        // After stopAutoRefresh, another 60 s of looper time must not start a third load. The
        // short real sleep gives any in-flight network work time to finish before the counts are
        // checked. Loads and /auction requests must both stay at 2.
        banner.stopAutoRefresh()
        ShadowLooper.idleMainLooper()
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
        assertEquals(2, events.count { it == "loaded" })
        assertEquals(2, service.received.count { it.path == "/auction" })
        banner.destroy()
    }

    @Test
    fun nativeAdLoadsAndRendersIntoANativeAdView() {
        initialize("key-native")
        var loaded: CloudXNativeAd? = null
        val loader = CloudXNativeAdLoader(activity, "native-1")
        loader.listener = object : CloudXNativeAdListener {
            // Only the loaded ad is kept from this callback. events records failures, impressions,
            // clicks and expiry.
            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, ad: CloudXAd) { loaded = nativeAd }
            override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) { events += "failed ${error.formattedMessage}" }
            override fun onNativeAdImpression(ad: CloudXAd) { events += "impression" }
            override fun onNativeAdClicked(ad: CloudXAd) { events += "clicked" }
            override fun onNativeAdExpired(ad: CloudXAd) { events += "expired" }
        }
        loader.load()
        waitFor { loaded != null }
        val ad = loaded!!
        // Builds a publisher layout: a CloudXNativeAdView holding title and call-to-action views
        // filled from the ad's assets, with cta registered as callToActionView. The layout is then
        // put on screen.
        val view = CloudXNativeAdView(activity)
        val title = TextView(activity).apply { text = ad.title }
        val cta = TextView(activity).apply { text = ad.callToAction }
        view.addView(title)
        view.addView(cta)
        view.callToActionView = cta
        activity.setContentView(view)
        // prepareForInteraction takes the clickable views and their container, and must report
        // true.
        assertTrue(ad.prepareForInteraction(listOf<View>(title, cta), view))
        cta.performClick()
        waitFor { "clicked" in events }
        // Exactly one impression and then one click are expected, with no failure and no expiry.
        assertEquals(listOf("impression", "clicked"), events)
        // A non-empty title shows that the ad carried a title asset.
        assertTrue(title.text.isNotEmpty())
        loader.destroy()
    }
}
