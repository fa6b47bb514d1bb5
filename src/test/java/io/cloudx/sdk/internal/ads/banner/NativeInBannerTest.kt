/*
 * Loads a native ad through NativeAdViewBridge with banner-size or MREC-size view params, then
 * reads what reaches the banner listener. An accepted ad arrives as a CloudXNativeAdView built
 * from the SDK's layout, with its call-to-action view wired and its title and CTA passed as
 * clickable views. An ad whose prepareForInteraction returns false reaches the listener only as an
 * error. The load helper builds an adapter that answers at once with the given ad, then runs the
 * main looper so the result has arrived before assertions.
 */
package io.cloudx.sdk.internal.ads.banner

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.R
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdViewParamsImpl
import io.cloudx.sdk.internal.ads.nativead.NativeAdViewBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** A native ad shown in a banner or MREC slot: laid out in the slot's layout and handed on as a banner view. */
@RunWith(RobolectricTestRunner::class)
class NativeInBannerTest {

    /**
     * accepts is what prepareForInteraction returns. prepared keeps the clickable views it was
     * given, in order.
     */
    private class Ad(private val accepts: Boolean) : CloudXNativeAd {
        var prepared: List<View>? = null
        override val title = "Title"
        override val body = "Body"
        override val advertiser: String? = null
        override val callToAction = "Install"
        override val icon: CloudXNativeAdImage? = null
        override val mainImage = CloudXNativeAdImage(uri = android.net.Uri.parse("http://127.0.0.1/main.png"))
        override val mediaView: View? = null
        override val optionsView: View? = null
        override val mediaContentAspectRatio = 0f
        override val isVideoContent = false
        override val starRating: Double? = null
        override val isExpired = false
        override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
            prepared = clickableViews
            return accepts
        }
    }

    /**
     * Keeps the loaded view and the last error so each test can check which path was taken.
     */
    private class Listener : CloudXAdViewAdapterListener {
        var view: View? = null
        var error: CloudXError? = null
        override fun onAdLoaded(view: View, extraInfo: Bundle?) { this.view = view }
        override fun onAdDisplayed(extraInfo: Bundle?) = Unit
        override fun onAdImpression(extraInfo: Bundle?) = Unit
        override fun onAdClicked(extraInfo: Bundle?) = Unit
        override fun onAdHidden(extraInfo: Bundle?) = Unit
        override fun onAdExpanded(extraInfo: Bundle?) = Unit
        override fun onAdCollapsed(extraInfo: Bundle?) = Unit
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) { this.error = error }
    }

    private fun load(ad: Ad, size: CloudXAdViewSize): Listener {
        val listener = Listener()
        val factory = object : CloudXNativeAdAdapterFactory() {
            override fun create(params: CloudXNativeAdAdapterParams) = object : CloudXNativeAdAdapter() {
                // Answers synchronously inside load, with no extra info bundle.
                override fun load(loadParams: CloudXAdapterLoadParams) = params.listener.onNativeAdLoaded(ad, null)
                override fun destroy() = Unit
            }
        }
        // The size argument picks the slot: standard banner or MREC.
        val params = AdViewParamsImpl(
            RuntimeEnvironment.getApplication(), "unit", "{}", Bundle(), emptyMap(), size, listener,
            CXLogger.forComponent("test"),
        )
        NativeAdViewBridge(params, factory).load(object : CloudXAdapterLoadParams {
            // Always lets the network request start.
            override fun tryStartNetworkRequest() = true
        })
        // Runs work posted to the main thread so the listener has been called before the caller
        // reads it.
        ShadowLooper.idleMainLooper()
        return listener
    }

    @Test
    fun nativeAdIsLaidOutInItsSlotAndHandedOnAsTheBannerView() {
        val ad = Ad(accepts = true)
        val banner = load(ad, CloudXAdViewSize.standard).view as CloudXNativeAdView
        // No icon but a main image: the compact layout that shows media.
        assertEquals("Title", banner.findViewById<TextView>(R.id.cloudx_nib_title).text)
        assertNotNull(banner.findViewById<View>(R.id.cloudx_nib_media))
        // The bridge's callToActionView is the CTA view inside the layout itself.
        assertSame(banner.findViewById<View>(R.id.cloudx_nib_cta), banner.callToActionView)
        // Title then CTA, in that order, are the clickable views.
        assertEquals(listOf("Title", "Install"), ad.prepared!!.map { (it as TextView).text.toString() })

        // The MREC layout also shows the body text.
        val mrec = load(Ad(accepts = true), CloudXAdViewSize.mrec).view!!
        assertEquals("Body", mrec.findViewById<TextView>(R.id.cloudx_nib_body).text)
    }

    @Test
    fun nativeAdThatRefusesItsViewsIsAnError() {
        val listener = load(Ad(accepts = false), CloudXAdViewSize.standard)
        // Refused views leave no view handed on, only an error.
        assertNull(listener.view)
        assertNotNull(listener.error)
    }
}
