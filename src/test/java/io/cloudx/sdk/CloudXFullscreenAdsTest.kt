package io.cloudx.sdk

import android.app.Activity
import cloudx.adservice.CloudXAdService
import io.cloudx.sdk.internal.renderer.RendererStandIn
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** C2 to C4: interstitial, rewarded and app-open ads from CloudX's entry, against the ad-service stand-in. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CloudXFullscreenAdsTest {

    private val service = CloudXAdService(
        adUnits = listOf(
            CloudXAdService.AdUnit("inter-1", "INTERSTITIAL"),
            CloudXAdService.AdUnit("reward-1", "REWARDED", reward = "coins" to 5),
            CloudXAdService.AdUnit("open-1", "APP_OPEN"),
        ),
        networks = listOf("cloudx"),
    ).also { CXDebugConfig.initServer = CXInitServer.Custom(it.initUrl) }

    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val heard = mutableListOf<String>()

    @After
    fun tearDown() {
        CloudX.deinitialize()
        service.close()
    }

    private open inner class Listener : CloudXRewardedListener, CloudXAppOpenListener {
        override fun onAdLoaded(ad: CloudXAd) { heard += "loaded ${ad.networkName}" }
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { heard += "loadFailed ${error.code}" }
        override fun onAdDisplayed(ad: CloudXAd) { heard += "displayed ${ad.placement}" }
        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) { heard += "displayFailed ${error.code}" }
        override fun onAdClicked(ad: CloudXAd) { heard += "clicked" }
        override fun onAdHidden(ad: CloudXAd) { heard += "hidden" }
        override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) { heard += "rewarded ${reward.label} ${reward.amount}" }
    }

    private fun waitFor(what: String) {
        val deadline = System.currentTimeMillis() + 20_000
        while (heard.none { it.startsWith(what) } && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        assertTrue("no '$what' in $heard", heard.any { it.startsWith(what) })
    }

    /** Each test has its own app key, so no config cached by another test (another server) serves. */
    private fun initialize(key: String) {
        var done = false
        CloudX.initialize(app, CloudXInitializationConfiguration(key), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXInitializationConfiguration) { done = true }
            override fun onInitializationFailed(error: CloudXError) { heard += "initFailed ${error.code}" }
        })
        val deadline = System.currentTimeMillis() + 20_000
        while (!done && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /** Loads, shows, clicks and closes [ad]; the stand-in renderer plays the user. */
    private fun loadShowClose(ad: CloudXFullscreenAd<*>) {
        ad.load()
        waitFor("loaded")
        assertTrue(ad.isAdReady())
        ad.show(activity, "level-end", null)
        waitFor("displayed")
        RendererStandIn.click()
        assertTrue(RendererStandIn.close())
        waitFor("hidden")
    }

    @Test
    fun interstitialLoadsShowsAndHides_noFillFailsTheLoad() {
        // Created and loaded before the SDK is initialized: the load waits for the init.
        val ad = CloudX.createInterstitialAd(app, "inter-1")
        var revenue = 0.0
        ad.listener = Listener()
        ad.revenueListener = CloudXAdRevenueListener { revenue += it.revenue }
        initialize("key-interstitial")
        loadShowClose(ad)
        assertEquals(listOf("loaded cloudx", "displayed level-end", "clicked", "hidden"), heard)
        assertEquals(1.0, revenue, 0.0)
        assertTrue(service.bodies("/auction").single().contains("inter-1"))

        heard.clear()
        service.noFill = true
        ad.load()
        waitFor("loadFailed")
        assertEquals(listOf("loadFailed ${CloudXErrorCode.NO_FILL}"), heard)
    }

    @Test
    fun rewardedGrantsTheRewardBeforeItHides() {
        initialize("key-rewarded")
        val ad = CloudX.createRewardedAd(app, "reward-1")
        ad.listener = Listener()
        loadShowClose(ad)
        assertEquals(listOf("loaded cloudx", "displayed level-end", "clicked", "rewarded coins 5", "hidden"), heard)
    }

    @Test
    fun appOpenIsServedThroughTheInterstitialRenderer() {
        initialize("key-app-open")
        val ad = CloudX.createAppOpenAd(app, "open-1")
        ad.listener = Listener()
        loadShowClose(ad)
        assertEquals(listOf("loaded cloudx", "displayed level-end", "clicked", "hidden"), heard)
    }
}
