// Stand-in for GMA Next-Gen SDK's native ad (com.google.android.libraries.ads.mobile.sdk.nativead:
// NativeAd, NativeAdEventCallback, NativeAdLoader, NativeAdLoaderCallback, NativeAdRequest, NativeAdView;
// SDK 1.5.0), an ad service that no registry here serves. NativeAdLoader.load answers as
// common/StandInAds.kt says; registering the ad with a NativeAdView reports the impression and the
// paid value, and a tap on one of its asset views (inside the NativeAdView) the click. No network traffic.
package com.google.android.libraries.ads.mobile.sdk.nativead

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo
import com.google.android.libraries.ads.mobile.sdk.common.StandInAds
import standin.AdScreen

interface NativeAdEventCallback {
    fun onAdImpression() {}
    fun onAdClicked() {}
    fun onAdPaid(value: AdValue) {}
}

class NativeAd internal constructor(val responseInfo: ResponseInfo) {
    enum class NativeAdType { NATIVE, CUSTOM_NATIVE }

    var adEventCallback: NativeAdEventCallback? = null
    var isDestroyed = false
        private set

    val headline: String = "Google app"
    val body: String = "A Google native ad"
    val callToAction: String = "Install"
    val advertiser: String = "Google"
    val starRating: Double = 4.5
    val icon: Drawable = ColorDrawable(Color.GREEN)

    fun destroy() {
        isDestroyed = true
        adEventCallback = null
    }
}

class NativeAdRequest internal constructor(val adUnitId: String, val nativeAdTypes: List<NativeAd.NativeAdType>, val requestAgent: String?) {
    class Builder(private val adUnitId: String, private val nativeAdTypes: List<NativeAd.NativeAdType>) {
        private var requestAgent: String? = null
        fun setRequestAgent(agent: String) = apply { requestAgent = agent }
        fun build() = NativeAdRequest(adUnitId, nativeAdTypes, requestAgent)
    }
}

interface NativeAdLoaderCallback {
    fun onNativeAdLoaded(nativeAd: NativeAd) {}
    fun onAdFailedToLoad(adError: LoadAdError) {}
}

object NativeAdLoader {
    @JvmStatic
    fun load(request: NativeAdRequest, callback: NativeAdLoaderCallback) {
        AdScreen.post {
            val (response, error) = StandInAds.answer(request.adUnitId)
            if (error != null) callback.onAdFailedToLoad(error) else callback.onNativeAdLoaded(NativeAd(response!!))
        }
    }
}

class NativeAdView(context: Context) : FrameLayout(context) {
    var headlineView: View? = null
    var bodyView: View? = null
    var advertiserView: View? = null
    var callToActionView: View? = null

    fun registerNativeAd(nativeAd: NativeAd, mediaView: View?) {
        // Only an asset view inside this NativeAdView takes the ad's clicks.
        listOfNotNull(headlineView, bodyView, advertiserView, callToActionView).filter { view -> generateSequence(view.parent) { it.parent }.any { it === this } }
            .forEach { it.setOnClickListener { nativeAd.adEventCallback?.onAdClicked() } }
        nativeAd.adEventCallback?.onAdImpression()
        nativeAd.adEventCallback?.onAdPaid(StandInAds.paid)
    }
}
