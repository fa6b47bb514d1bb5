/*
 * Checks that CloudX init starts every network named in the served config through its adapter's
 * initializer. Each test instance builds a CloudXAdService listing five networks with their init
 * data and points CXDebugConfig at its init URL before CloudX.initialize runs. The test then pumps
 * the main looper until the listener has answered and the network SDKs report ready, or 20 seconds
 * pass, and asserts each adapter's visible result. tearDown deinitializes CloudX and then closes
 * the service.
 */
package io.cloudx.adapter

import androidx.activity.ComponentActivity
import cloudx.adservice.CloudXAdService
import com.facebook.ads.AudienceNetworkAds
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdPreloader
import com.inmobi.sdk.InMobiSdk
import com.moloco.sdk.publisher.Moloco
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** At SDK init, each network the config names is started through its adapter's initializer. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class AdapterInitTest {
    /**
     * The .also runs while the field is built, so the debug init server already points at this
     * service before any test calls initialize.
     */
    private val service = CloudXAdService(
        adUnits = listOf(CloudXAdService.AdUnit("inter-1", "INTERSTITIAL")),
        networks = listOf("google_waterfall", "inmobi", "meta", "mintegral", "moloco"),
        initData = mapOf(
            "google_waterfall" to mapOf("googleWaterfallPlacements" to """[{"ad_unit_id":"gw-inter","format":"interstitial"}]"""),
            "inmobi" to mapOf("accountId" to "inmobi-account", "tp" to "c_cloudx"),
            "mintegral" to mapOf("appId" to "mtg-app", "appKey" to "mtg-key"),
            "moloco" to mapOf("appKey" to "moloco-key"),
        ),
    ).also { CXDebugConfig.initServer = CXInitServer.Custom(it.initUrl) }

    @After
    fun tearDown() {
        CloudX.deinitialize()
        service.close()
    }

    @Test
    fun theConfiguredNetworksStartThroughTheirInitializers() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Robolectric starts no app start-up providers, so the activity's lifecycle stands for the process's.
        io.cloudx.adapter.googlewaterfall.Initializer.processLifecycle = { activity.lifecycle }
        var error: CloudXError? = null
        var initialized = false
        // Both callbacks set initialized so the wait also ends on failure; error keeps the failure
        // for the assertion below.
        CloudX.initialize(activity, CloudXInitializationConfiguration("key-adapters"), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXInitializationConfiguration) {
                initialized = true
            }

            override fun onInitializationFailed(e: CloudXError) {
                initialized = true
                error = e
            }
        })
        val deadline = System.currentTimeMillis() + 20_000
        // The loop ends on the deadline without failing; the assertions after it report which
        // network did not start.
        while (System.currentTimeMillis() < deadline &&
            !(initialized && Moloco.isInitialized() && InMobiSdk.isSDKInitialized() &&
                io.cloudx.adapter.mintegral.Initializer.isInitialized && MobileAds.isInitialized &&
                InterstitialAdPreloader.isAdAvailable("gw-inter"))
        ) {
            // Idling runs callbacks posted to the main looper, and the sleep gives background
            // threads time to progress.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertEquals(null, error)
        assertTrue(InMobiSdk.isSDKInitialized())
        // The partner name comes from the "tp" value in the inmobi init data.
        assertEquals("c_cloudx", io.cloudx.adapter.inmobi.Initializer.partnerName)
        assertTrue(io.cloudx.adapter.mintegral.Initializer.isInitialized)
        assertTrue(Moloco.isInitialized())
        // Meta has no initData entry, yet its mediation service string is still expected to be set
        // by init.
        assertEquals("CLOUDX_6.22.0.1:6.22.0", AudienceNetworkAds.mediationService)
        // Google starts MobileAds and, with the process in the foreground, preloads its placement.
        assertTrue(MobileAds.isInitialized)
        assertTrue(InterstitialAdPreloader.isAdAvailable("gw-inter"))
    }
}
