/*
 * Each test starts a CloudXAdService whose auction picks one network, initializes CloudX against
 * it, and drives one ad through CloudX's listener callbacks, recording each as a string in heard.
 * serve handles fullscreen formats: start, an optional beforeLoad hook, load, show, then
 * dismissing the latest dialog, each step gated by waitUntil. The native tests call start directly
 * and then click prepared views. Assertions compare the whole ordered heard list, so an extra,
 * missing or reordered callback fails; tearDown deinitializes CloudX and closes whichever service
 * was started.
 */
package io.cloudx.adapter

import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import cloudx.adservice.CloudXAdService
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * An ad of each network, loaded and shown through CloudX's entry when the ad-service stand-in's
 * auction picks that network; its adapter serves it over the network SDK's stand-in, whose screen
 * the viewer closes.
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class AdapterNetworksTest {
    /**
     * Built to the resumed state; JUnit creates a fresh test instance, and so a fresh activity,
     * for every test.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * Shared by every listener here, and printed in waitUntil's failure message.
     */
    private val heard = mutableListOf<String>()
    /**
     * Null until start sets it, so tearDown closes it only when a test got that far.
     */
    private var service: CloudXAdService? = null

    @After
    fun tearDown() {
        CloudX.deinitialize()
        service?.close()
    }

    /**
     * Pumps the main looper until done holds or 20 seconds pass, then asserts done once more, so a
     * timeout fails naming the step and listing the events so far.
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        assertTrue("no $what in $heard", done())
    }

    /** Initializes against a service whose auction picks [network], then loads, shows and closes one ad. */
    private fun serve(
        network: String,
        type: String,
        initData: Map<String, String> = emptyMap(),
        extras: Map<String, String> = emptyMap(),
        adm: String? = null,
        beforeLoad: () -> Unit = {},
    ): List<String> {
        // beforeLoad runs after init and before the ad exists, letting a test wait for
        // network-side preparation.
        val unit = start(network, type, initData, extras, adm)
        beforeLoad()
        // Only "REWARDED" builds a rewarded ad; every other type builds an interstitial, and both
        // share one listener.
        val ad: CloudXFullscreenAd<*> = if (type == "REWARDED") {
            CloudX.createRewardedAd(activity, unit).also { it.listener = listener }
        } else {
            CloudX.createInterstitialAd(activity, unit).also { it.listener = listener }
        }
        ad.load()
        // Waiting for either outcome lets a load failure surface in the final list comparison
        // instead of as a timeout here.
        waitUntil("loaded") { heard.any { it.startsWith("loaded") || it.startsWith("loadFailed") } }
        ad.show(activity, "level-end", null)
        waitUntil("displayed") { heard.any { it.startsWith("displayed") } }
        // The shown ad's screen is the newest dialog; dismissing it should produce the hidden
        // callback.
        ShadowDialog.getLatestDialog().dismiss()
        waitUntil("hidden") { "hidden" in heard }
        return heard
    }

    /** Starts a service whose auction picks [network] and initializes the SDK against it; the ad unit's id. */
    private fun start(network: String, type: String, initData: Map<String, String>, extras: Map<String, String>, adm: String?): String {
        // For example "inmobi" and "INTERSTITIAL" give the ad unit "inmobi-interstitial".
        val unit = "$network-$type".lowercase()
        service = CloudXAdService(
            adUnits = listOf(CloudXAdService.AdUnit(unit, type, reward = "coins" to 5)),
            networks = listOf(network),
            initData = mapOf(network to initData),
            adapterExtras = mapOf(network to extras),
            bidAdm = adm?.let { mapOf(network to it) }.orEmpty(),
        ).also { CXDebugConfig.initServer = CXInitServer.Custom(it.initUrl) }
        var initialized = false
        // A failure never sets initialized, so waitUntil("init") then fails with "initFailed" and
        // the code shown in heard.
        CloudX.initialize(activity, CloudXInitializationConfiguration("key-$unit"), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXInitializationConfiguration) { initialized = true }
            override fun onInitializationFailed(error: CloudXError) { heard += "initFailed ${error.code}" }
        })
        waitUntil("init") { initialized }
        return unit
    }

    private val listener = object : CloudXRewardedListener {
        // Recording the network name shows which adapter served the ad.
        override fun onAdLoaded(ad: CloudXAd) { heard += "loaded ${ad.networkName}" }
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { heard += "loadFailed ${error.formattedMessage}" }
        override fun onAdDisplayed(ad: CloudXAd) { heard += "displayed" }
        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) { heard += "displayFailed ${error.code}" }
        override fun onAdClicked(ad: CloudXAd) { heard += "clicked" }
        override fun onAdHidden(ad: CloudXAd) { heard += "hidden" }
        // The amount 5 traces to the ad unit's reward "coins" to 5 in start.
        override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) { heard += "rewarded ${reward.amount}" }
    }

    /**
     * Expected events after a load: interstitials show and hide, rewarded ads also reward 5 in
     * between.
     */
    private val shown = listOf("displayed", "hidden")
    private val rewarded = listOf("displayed", "rewarded 5", "hidden")

    @Test
    fun googleServesItsPreloadedInterstitial() {
        // The preloads of an earlier test's init go; this init's registry preloads afresh.
        io.cloudx.adapter.googlewaterfall.PreloaderHolder.get()?.shutdown()
        // Emptying the holder lets this test's init store a fresh registry.
        io.cloudx.adapter.googlewaterfall.PreloaderHolder.set(null)
        // Set before start so the Google adapter reads this lifecycle during init.
        io.cloudx.adapter.googlewaterfall.Initializer.processLifecycle = { activity.lifecycle }
        val heard = serve(
            "google_waterfall", "INTERSTITIAL",
            initData = mapOf("googleWaterfallPlacements" to """[{"ad_unit_id":"gw-inter","format":"interstitial"}]"""),
            extras = mapOf("ad_unit_id" to "gw-inter"),
            adm = "gw-inter",
        ) {
            // Loading only once the preload has an ad lets the load serve it.
            waitUntil("preload") { io.cloudx.adapter.googlewaterfall.PreloaderHolder.get()?.isAdAvailable("gw-inter") == true }
        }
        assertEquals(listOf("loaded google_waterfall") + shown, heard)
    }

    @Test
    fun inMobiServesAnInterstitial() {
        val heard = serve("inmobi", "INTERSTITIAL", mapOf("accountId" to "acc"), mapOf("placement_id" to "1234"))
        assertEquals(listOf("loaded inmobi") + shown, heard)
    }

    @Test
    fun metaServesARewardedAd() {
        val heard = serve("meta", "REWARDED", extras = mapOf("placement_id" to "meta-1"))
        assertEquals(listOf("loaded meta") + rewarded, heard)
    }

    @Test
    fun mintegralServesAnInterstitial() {
        val heard = serve("mintegral", "INTERSTITIAL", mapOf("appId" to "a", "appKey" to "k"), mapOf("placement_id" to "p", "ad_unit_id" to "u"))
        assertEquals(listOf("loaded mintegral") + shown, heard)
    }

    @Test
    fun mobileFuseServesARewardedAd() {
        val heard = serve("mobilefuse", "REWARDED", extras = mapOf("placement_id" to "mf-1"))
        assertEquals(listOf("loaded mobilefuse") + rewarded, heard)
    }

    @Test
    fun molocoServesARewardedAd() {
        val heard = serve("moloco", "REWARDED", mapOf("appKey" to "k"), mapOf("placement_id" to "m-1"))
        assertEquals(listOf("loaded moloco") + rewarded, heard)
    }

    @Test
    fun pangleServesANativeAd() {
        // start returns the ad unit id, "pangle-native"; no adm is served.
        val loader = CloudXNativeAdLoader(activity, start("pangle", "NATIVE", emptyMap(), mapOf("placement_id" to "pg-1"), null))
        var native: CloudXNativeAd? = null
        loader.listener = object : CloudXNativeAdListener {
            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, ad: CloudXAd) { native = nativeAd; heard += "loaded ${ad.networkName}" }
            override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) { heard += "loadFailed ${error.formattedMessage}" }
            override fun onNativeAdImpression(ad: CloudXAd) { heard += "impression" }
            override fun onNativeAdClicked(ad: CloudXAd) { heard += "clicked" }
            override fun onNativeAdExpired(ad: CloudXAd) { heard += "expired" }
        }
        loader.load()
        // The first callback is either loaded or loadFailed, and the final list tells which.
        waitUntil("loaded") { heard.isNotEmpty() }
        val button = View(activity)
        // The button is registered as the call to action inside the ad view.
        val container = CloudXNativeAdView(activity).apply { addView(button); callToActionView = button }
        assertEquals("Pangle app", native?.title)
        // A fresh view plus the button are handed over as the clickable views;
        // prepareForInteraction is expected to return true.
        assertTrue(native!!.prepareForInteraction(listOf(View(activity).also { container.addView(it) }, button), container))
        waitUntil("impression") { "impression" in heard }
        // A click on the call to action should reach the listener as clicked.
        button.performClick()
        waitUntil("clicked") { "clicked" in heard }
        assertEquals(listOf("loaded pangle", "impression", "clicked"), heard)
        loader.destroy()
    }

    @Test
    fun googleNativeAdTakesTapsOnItsTitleAndCallToActionAsClicks() {
        io.cloudx.adapter.googlewaterfall.Initializer.processLifecycle = { activity.lifecycle }
        val unit = start(
            "google_waterfall", "NATIVE",
            mapOf("googleWaterfallPlacements" to """[{"ad_unit_id":"gw-native","format":"native"}]"""),
            mapOf("ad_unit_id" to "gw-native"), "gw-native",
        )
        // The load waits until the Google worker holds a native fill, so it can be served from
        // that fill.
        waitUntil("prefetch") {
            io.cloudx.adapter.googlewaterfall.WorkerHolder.get()
                ?.snapshotFills(io.cloudx.adapter.googlecommon.PlacementFormat.Native)?.isNotEmpty() == true
        }
        val loader = CloudXNativeAdLoader(activity, unit)
        var native: CloudXNativeAd? = null
        loader.listener = object : CloudXNativeAdListener {
            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, ad: CloudXAd) { native = nativeAd; heard += "loaded ${ad.networkName}" }
            override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) { heard += "loadFailed ${error.formattedMessage}" }
            override fun onNativeAdImpression(ad: CloudXAd) { heard += "impression" }
            override fun onNativeAdClicked(ad: CloudXAd) { heard += "clicked" }
            override fun onNativeAdExpired(ad: CloudXAd) { heard += "expired" }
        }
        loader.load()
        waitUntil("loaded") { heard.isNotEmpty() }
        // The app's layout: the title first, the call to action last.
        val title = TextView(activity).apply { text = native!!.title }
        val cta = View(activity)
        val container = CloudXNativeAdView(activity).apply { addView(title); addView(cta); callToActionView = cta }
        // Setting the content view attaches the container to the activity's window.
        activity.setContentView(container)
        assertTrue(native!!.prepareForInteraction(listOf(title, cta), container))
        // Both taps should each count as a click, giving two clicked entries.
        title.performClick()
        cta.performClick()
        waitUntil("clicked") { heard.count { it == "clicked" } == 2 }
        assertEquals(listOf("loaded google_waterfall", "impression", "clicked", "clicked"), heard)
        loader.destroy()
    }

    @Test
    fun vungleServesAnInterstitial() {
        // An interstitial served through the vungle adapter should load, show and hide like the
        // others.
        val heard = serve("vungle", "INTERSTITIAL", extras = mapOf("placement_id" to "v-1"))
        assertEquals(listOf("loaded vungle") + shown, heard)
    }
}
