/*
 * Loads one native ad from a local CloudXAdService and checks that it expires at its bid's
 * deadline. After 3590 s of looper time the ad is still live; after 20 s more it reports isExpired
 * and exactly one onNativeAdExpired call. The waits idle the main looper between polls, and an
 * init or load failure fails the test at once.
 */
package io.cloudx.sdk

import android.app.Activity
import cloudx.adservice.CloudXAdService
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** A native ad of CloudX's own bid expires at its bid's deadline (the stand-in's bids live an hour). */
@RunWith(RobolectricTestRunner::class)
class CloudXNativeExpiryTest {

    private val service = CloudXAdService(
        adUnits = listOf(CloudXAdService.AdUnit("native-1", "NATIVE")),
        networks = listOf("cloudx"),
    ).also { CXDebugConfig.initServer = CXInitServer.Custom(it.initUrl) }

    @After
    fun tearDown() {
        CloudX.deinitialize()
        service.close()
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        // No message is attached, so a timeout fails without detail.
        assertTrue(done())
    }

    @Test
    fun nativeAdPastItsDeadlineReportsExpired() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var initialized = false
        CloudX.initialize(activity, CloudXInitializationConfiguration("key-native-expiry"), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXInitializationConfiguration) { initialized = true }
            override fun onInitializationFailed(error: CloudXError) = throw AssertionError(error.formattedMessage)
        })
        waitFor { initialized }
        var loaded: CloudXNativeAd? = null
        var expired = 0
        val loader = CloudXNativeAdLoader(activity, "native-1")
        loader.listener = object : CloudXNativeAdListener {
            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, ad: CloudXAd) { loaded = nativeAd }
            // A load failure throws at once, so it ends the test rather than running into the
            // timeout.
            override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) = throw AssertionError(error.formattedMessage)
            override fun onNativeAdImpression(ad: CloudXAd) = Unit
            override fun onNativeAdClicked(ad: CloudXAd) = Unit
            override fun onNativeAdExpired(ad: CloudXAd) { expired++ }
        }
        loader.load()
        waitFor { loaded != null }

        // Advancing the main looper's clock runs any timers due within that span. 3590 s stays 10
        // s short of the hour the class comment gives for a bid's life.
        ShadowLooper.idleMainLooper(3590, TimeUnit.SECONDS)
        assertFalse(loaded!!.isExpired)
        assertEquals(0, expired)
        // 20 s more moves past the hour. The flag must now be true, and the listener must have
        // been called exactly once.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
        assertTrue(loaded!!.isExpired)
        assertEquals(1, expired)
        loader.destroy()
    }
}
