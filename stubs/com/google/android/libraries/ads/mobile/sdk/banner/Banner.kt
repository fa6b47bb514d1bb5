// Stand-in for GMA Next-Gen SDK's banner (com.google.android.libraries.ads.mobile.sdk.banner: AdView,
// AdSize, BannerAdRequest, BannerAd, BannerAdEventCallback; SDK 1.5.0), an ad service that no registry
// here serves. AdView.loadAd answers as common/StandInAds.kt says; a loaded banner shows its ad in the
// AdView and reports the impression and the paid value once the view is attached to a window. No
// network traffic.
package com.google.android.libraries.ads.mobile.sdk.banner

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo
import com.google.android.libraries.ads.mobile.sdk.common.StandInAds
import standin.AdScreen

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

class BannerAdRequest internal constructor(adUnitId: String, agent: String?, val adSize: AdSize) : AdRequest(adUnitId, agent) {
    class Builder(private val adUnitId: String, private val adSize: AdSize) {
        private var requestAgent: String? = null
        fun setRequestAgent(agent: String) = apply { requestAgent = agent }
        fun build() = BannerAdRequest(adUnitId, requestAgent, adSize)
    }
}

interface BannerAdEventCallback {
    fun onAdImpression() {}
    fun onAdClicked() {}
    fun onAdPaid(value: AdValue) {}
    fun onAdShowedFullScreenContent() {}
    fun onAdDismissedFullScreenContent() {}
    fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {}
    fun onAppEvent(name: String, data: String) {}
}

class BannerAd internal constructor(val adUnitId: String, val responseInfo: ResponseInfo) {
    var adEventCallback: BannerAdEventCallback? = null
}

class AdView(context: Context) : FrameLayout(context) {
    private var destroyed = false

    fun loadAd(request: BannerAdRequest, callback: AdLoadCallback<BannerAd>) {
        AdScreen.post {
            if (destroyed) return@post
            val (response, error) = StandInAds.answer(request.adUnitId)
            if (error != null) return@post callback.onAdFailedToLoad(error)
            val ad = BannerAd(request.adUnitId, response!!)
            removeAllViews()
            addView(TextView(context).apply {
                text = "Google banner ad, unit ${request.adUnitId}"
                setBackgroundColor(Color.LTGRAY)
                setOnClickListener { ad.adEventCallback?.onAdClicked() }
            })
            addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    removeOnAttachStateChangeListener(this)
                    ad.adEventCallback?.onAdImpression()
                    ad.adEventCallback?.onAdPaid(StandInAds.paid)
                }

                override fun onViewDetachedFromWindow(v: View) {}
            })
            callback.onAdLoaded(ad)
        }
    }

    fun destroy() {
        destroyed = true
        removeAllViews()
    }
}
