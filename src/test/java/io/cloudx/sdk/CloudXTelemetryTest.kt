/*
 * Checks that telemetry reaches the endpoints the config names. This includes a metrics batch with
 * one SdkInit entry, a crash stored by an earlier session, an error tracked directly, and the
 * impression and click of a shown interstitial. The local service collects SdkInit metrics every
 * second. The crash is written to shared preferences before initialize so it is present at
 * startup. The test then shows an ad with a placement and customData, clicks it through
 * RendererStandIn, and waits for each endpoint. Every telemetry request must carry the app key as
 * a bearer token.
 */
package io.cloudx.sdk

import android.app.Activity
import android.content.Context
import cloudx.adservice.CloudXAdService
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.renderer.RendererStandIn
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Metrics, crashes and events (a shown ad's impression and click among them) go to the endpoints the config names. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CloudXTelemetryTest {

    private val service = CloudXAdService(
        adUnits = listOf(CloudXAdService.AdUnit("inter-1", "INTERSTITIAL")),
        networks = listOf("cloudx"),
        metrics = listOf("SdkInit"),
        metricsIntervalSeconds = 1,
    ).also { CXDebugConfig.initServer = CXInitServer.Custom(it.initUrl) }

    @After
    fun tearDown() {
        CloudX.deinitialize()
        service.close()
    }

    @Test
    fun metricsCrashesAndEventsReachTheConfiguredEndpoints() {
        val app = RuntimeEnvironment.getApplication()
        // A crash kept by an earlier session.
        app.getSharedPreferences("cloudx_crash_telemetry_store", Context.MODE_PRIVATE).edit()
            .putString("pending_crash", JSONObject().put("message", "earlier crash").toString()).commit()

        var initialized = false
        CloudX.initialize(app, CloudXInitializationConfiguration("key-telemetry"), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXInitializationConfiguration) {
                initialized = true
            }

            override fun onInitializationFailed(error: CloudXError) = Unit
        })
        awaitUntil { initialized }
        // The error is tracked directly on the SDK context's tracker once init is done. Its
        // message is later looked for in /telemetry/error.
        CXSdk.instance.sdkContext!!.eventTelemetryTracker.trackError("load broke", "trace")

        // An interstitial shown at a placement with customData, and clicked.
        var displayed: CloudXAd? = null
        val ad = CloudX.createInterstitialAd(app, "inter-1")
        ad.listener = object : CloudXFullscreenAdListener {
            override fun onAdLoaded(ad: CloudXAd) = Unit
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = Unit
            override fun onAdDisplayed(ad: CloudXAd) { displayed = ad }
            override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = Unit
            override fun onAdClicked(ad: CloudXAd) = Unit
            override fun onAdHidden(ad: CloudXAd) = Unit
        }
        ad.load()
        awaitUntil { ad.isAdReady() }
        // customData player-7 is passed at show time. It must come back on the displayed CloudXAd
        // and in both the impression and click events.
        ad.show(Robolectric.buildActivity(Activity::class.java).setup().get(), "level-end", "player-7")
        awaitUntil { displayed != null }
        assertEquals("player-7", displayed!!.customData)
        RendererStandIn.click()
        awaitUntil { service.bodies("/telemetry/impression").isNotEmpty() && service.bodies("/telemetry/click").isNotEmpty() }
        for (kind in listOf("impression", "click")) {
            // Each of the two endpoints received exactly one body, a JSON array whose first event
            // is checked.
            val event = JSONArray(service.bodies("/telemetry/$kind").single()).getJSONObject(0)
            assertEquals(kind, event.getString("type"))
            assertEquals("level-end", event.getString("placement"))
            assertEquals("player-7", event.getString("customData"))
        }
        // Closing the ad is not asserted. The remaining checks wait only on metrics and error
        // telemetry.
        RendererStandIn.close()

        awaitUntil { service.bodies("/telemetry/metrics").isNotEmpty() && service.bodies("/telemetry/error").isNotEmpty() }
        val metrics = JSONObject(service.bodies("/telemetry/metrics").first())
        // One SdkInit entry, from this test's single initialize.
        assertEquals(1, metrics.getJSONArray("SdkInit").length())
        // The metrics body echoes the telemetry payload string from the service's config.
        assertEquals("stand-in-payload", metrics.getString("configTelemetryPayload"))
        // The crash stored before init was sent exactly once.
        assertTrue(service.bodies("/telemetry/crash").single().contains("earlier crash"))
        assertTrue(service.bodies("/telemetry/error").single().contains("load broke"))
        // Every request to a /telemetry/ path carries the app key as a bearer token.
        assertTrue(service.received.filter { it.path.startsWith("/telemetry/") }.all { it.authorization == "Bearer key-telemetry" })
    }

    /**
     * Polls condition, idling the main looper and sleeping 10 ms between tries. After 20 s it
     * fails and lists every path the service received.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        assertTrue("timed out: " + service.received.map { it.path }, condition())
    }
}
