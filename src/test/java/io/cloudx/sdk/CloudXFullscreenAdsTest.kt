/*
 * Runs interstitial, rewarded and app-open ads, plus an interstitial filled through a mediator the
 * app registers, through CloudX's factory methods. They run against a local CloudXAdService
 * serving four ad units. Each ad's Listener appends a tagged string to heard; waitFor polls for a
 * prefix, and the tests compare the whole ordered list. loadShowClose covers load, show, click and
 * close, with RendererStandIn acting as the user in front of the shown ad. The mediator test also
 * reads the orchestration telemetry the service received and checks that its three events share
 * one orchestrationId.
 */
package io.cloudx.sdk

import android.app.Activity
import android.os.Bundle
import cloudx.adservice.CloudXAdService
import io.cloudx.sdk.internal.renderer.RendererStandIn
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import io.cloudx.sdk.mediator.CloudXInterstitialMediator
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorShowParams
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Interstitial, rewarded and app-open ads and publisher mediators from CloudX's entry, against the ad-service stand-in. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CloudXFullscreenAdsTest {

    /**
     * The loadPlan for mediated-1 puts EXTERNAL_MEDIATOR before CLOUDX_AUCTION, and the config
     * names app-mediator, the key under which the mediator test registers its factory. reward-1
     * pays 5 coins.
     */
    private val service = CloudXAdService(
        adUnits = listOf(
            CloudXAdService.AdUnit("inter-1", "INTERSTITIAL"),
            CloudXAdService.AdUnit("reward-1", "REWARDED", reward = "coins" to 5),
            CloudXAdService.AdUnit("open-1", "APP_OPEN"),
            CloudXAdService.AdUnit("mediated-1", "INTERSTITIAL", loadPlan = listOf("EXTERNAL_MEDIATOR", "CLOUDX_AUCTION")),
        ),
        networks = listOf("cloudx"),
        mediators = listOf("app-mediator"),
    ).also { CXDebugConfig.initServer = CXInitServer.Custom(it.initUrl) }

    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val heard = mutableListOf<String>()

    @After
    fun tearDown() {
        CloudX.deinitialize()
        // The mediator map is set on the CloudX object and outlives a test, so it is emptied here.
        // Otherwise a later test's interstitials could reach this test's mediator.
        CloudX.setInterstitialMediators(emptyMap())
        service.close()
    }

    /**
     * One class serves every fullscreen kind because it implements both the rewarded and the
     * app-open listener; it is inner so it can append to heard. Each entry records what a test
     * checks: the network name on load, the placement on display, the error code on failure, and
     * the reward's label and amount.
     */
    private open inner class Listener : CloudXRewardedListener, CloudXAppOpenListener {
        override fun onAdLoaded(ad: CloudXAd) { heard += "loaded ${ad.networkName}" }
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { heard += "loadFailed ${error.code}" }
        override fun onAdDisplayed(ad: CloudXAd) { heard += "displayed ${ad.placement}" }
        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) { heard += "displayFailed ${error.code}" }
        override fun onAdClicked(ad: CloudXAd) { heard += "clicked" }
        override fun onAdHidden(ad: CloudXAd) { heard += "hidden" }
        override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) { heard += "rewarded ${reward.label} ${reward.amount}" }
    }

    /**
     * Waits up to 20 s of wall time for any entry starting with what, idling the main looper
     * between polls. On timeout it fails and lists everything heard.
     */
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
        // Unlike the waits, this helper never asserts. A failure is only recorded as "initFailed
        // <code>" in heard, so it shows up in a later ordered assertion or in a waitFor message.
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
        // The ad must report ready once "loaded" is heard, before show is called.
        assertTrue(ad.isAdReady())
        // Shown at placement level-end with null customData. The placement is expected back in
        // onAdDisplayed.
        ad.show(activity, "level-end", null)
        waitFor("displayed")
        RendererStandIn.click()
        // close must report true before onAdHidden is awaited.
        assertTrue(RendererStandIn.close())
        waitFor("hidden")
    }

    @Test
    fun interstitialLoadsShowsAndHides_noFillFailsTheLoad() {
        // Created and loaded before the SDK is initialized: the load waits for the init.
        val ad = CloudX.createInterstitialAd(app, "inter-1")
        var revenue = 0.0
        ad.listener = Listener()
        // Revenue callbacks are summed here. The single shown ad is expected to add exactly 1.0.
        ad.revenueListener = CloudXAdRevenueListener { revenue += it.revenue }
        initialize("key-interstitial")
        loadShowClose(ad)
        assertEquals(listOf("loaded cloudx", "displayed level-end", "clicked", "hidden"), heard)
        assertEquals(1.0, revenue, 0.0)
        // Exactly one /auction request was made, and its body names inter-1.
        assertTrue(service.bodies("/auction").single().contains("inter-1"))

        heard.clear()
        // With noFill set, the second load of the same ad object must end in a single NO_FILL
        // failure, with nothing else heard.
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
        // The unit's reward of coins 5 is reported after the click and before hidden.
        assertEquals(listOf("loaded cloudx", "displayed level-end", "clicked", "rewarded coins 5", "hidden"), heard)
    }

    /** The app's mediator: fills at once, shows as its network would, and plays the user on [click] and [close]. */
    private class AppMediator : CloudXInterstitialMediator() {
        /**
         * The 0.25 revenue is the value later expected as priceUsd in the mediator-attempt
         * telemetry.
         */
        private val info = CloudXMediatorAdInfo("app-network", "app-placement", revenue = 0.25)
        private var loaded = false
        /**
         * Fills synchronously inside load, so the ad is ready by the time load returns.
         */
        override fun load(params: CloudXMediatorLoadParams) { loaded = true; listener?.onAdLoaded(info, Bundle()) }
        override fun show(params: CloudXMediatorShowParams) {
            // Showing uses up the fill, so isAdReady turns false. The mediator then reports
            // displayed followed by impression.
            loaded = false
            listener?.onAdDisplayed(info, Bundle())
            listener?.onAdImpression(info, Bundle())
        }
        /**
         * These are not overrides. The test calls them itself to play the user's click and close.
         */
        fun click() = listener?.onAdClicked(info, Bundle())
        fun close() = listener?.onAdHidden(info, Bundle())
        override fun isAdReady() = loaded
        override fun destroy() { loaded = false }
    }

    @Test
    fun aLoadPlansMediatorStepFillsThroughTheAppsMediator() {
        val made = mutableListOf<AppMediator>()
        // Registers a factory under the mediator name the config uses. Every instance it builds is
        // recorded so the test can drive the one the SDK created.
        CloudX.setInterstitialMediators(mapOf("app-mediator" to { AppMediator().also { made += it } }))
        initialize("key-mediator")
        val ad = CloudX.createInterstitialAd(app, "mediated-1")
        ad.listener = Listener()
        ad.load()
        waitFor("loaded")
        assertTrue(ad.isAdReady())
        ad.show(activity, "level-end", null)
        waitFor("displayed")
        // single() also asserts that the SDK created exactly one mediator for this load and show.
        made.single().click()
        made.single().close()
        waitFor("hidden")
        // The load reports the mediator's network name instead of cloudx, while the placement
        // still comes from the show call.
        assertEquals(listOf("loaded app-network", "displayed level-end", "clicked", "hidden"), heard)
        // The mediator step filled first, so no /auction request was ever made.
        assertTrue(service.bodies("/auction").isEmpty())

        // The orchestration telemetry, at the endpoints the config names, all of one orchestration.
        val kinds = listOf("orchestrationstart", "mediatorattempt", "orchestratorselection")
        val deadline = System.currentTimeMillis() + 20_000
        // Telemetry arrives on its own schedule, so this waits until each of the three endpoints
        // has received a body.
        while (kinds.any { service.bodies("/telemetry/$it").isEmpty() } && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // Each endpoint must have received exactly one body: a JSON array whose first element is
        // the event.
        val (start, attempt, selection) = kinds.map { JSONArray(service.bodies("/telemetry/$it").single()).getJSONObject(0) }
        val orchestration = start.getJSONObject("auction").getString("orchestrationId")
        assertEquals("mediated-1", start.getJSONObject("auction").getString("adUnitId"))
        assertEquals("app-mediator", attempt.getJSONObject("auction").getString("mediator"))
        assertEquals(0.25, attempt.getDouble("priceUsd"), 0.0)
        assertEquals("EXTERNAL_MEDIATOR", selection.getString("selectedStep"))
        // The attempt and selection events carry the same orchestrationId as the start event.
        assertEquals(listOf(orchestration, orchestration), listOf(attempt, selection).map { it.getJSONObject("auction").getString("orchestrationId") })
    }

    @Test
    fun appOpenIsServedThroughTheInterstitialRenderer() {
        initialize("key-app-open")
        val ad = CloudX.createAppOpenAd(app, "open-1")
        ad.listener = Listener()
        loadShowClose(ad)
        // The same sequence as an interstitial, with RendererStandIn clicking and closing the ad.
        assertEquals(listOf("loaded cloudx", "displayed level-end", "clicked", "hidden"), heard)
    }
}
