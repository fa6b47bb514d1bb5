// Stand-in for Pangle's native ad (com.bytedance.sdk.openadsdk.api.nativeAd: PAGNativeAd, PAGNativeRequest,
// PAGNativeAdLoadListener, PAGNativeAdData, PAGImageItem, PAGNativeAdInteractionListener; SDK 8.3.0.4),
// an ad service that no registry here serves. loadAd(slot, request with the bid) fills when the bid is
// not blank and reports error 20001 (no ad) otherwise; registering the views shows the ad, and clicks on
// the registered views report the click. No network traffic.
package com.bytedance.sdk.openadsdk.api.nativeAd

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import standin.AdScreen

class PAGNativeRequest(val context: Context) {
    var adString: String? = null
        private set

    fun setAdString(adm: String) {
        adString = adm
    }
}

interface PAGNativeAdLoadListener {
    fun onAdLoaded(ad: PAGNativeAd)
    fun onError(code: Int, message: String)
}

interface PAGNativeAdInteractionListener {
    fun onAdShowed()
    fun onAdClicked()
    fun onAdDismissed()
}

class PAGImageItem(val imageUrl: String?, val width: Int, val height: Int)

class PAGNativeAdData internal constructor(context: Context, slotId: String) {
    enum class PAGNativeMediaType { PAGNativeMediaTypeImage, PAGNativeMediaTypeVideo }

    val title = "Pangle app"
    val description = "A Pangle native ad"
    val buttonText = "Download"
    val icon: PAGImageItem? = null
    val mediaType = PAGNativeMediaType.PAGNativeMediaTypeImage
    val mediaView: View = View(context).apply { setBackgroundColor(Color.GRAY) }
    val adLogoView: View = TextView(context).apply { text = "Ad" }
}

class PAGNativeAd private constructor(val nativeAdData: PAGNativeAdData) {
    fun registerViewForInteraction(
        container: ViewGroup,
        clickViews: List<View>,
        creativeViews: List<View>,
        dislikeView: View?,
        listener: PAGNativeAdInteractionListener,
    ) {
        (clickViews + creativeViews).forEach { it.setOnClickListener { listener.onAdClicked() } }
        AdScreen.post { listener.onAdShowed() }
    }

    companion object {
        @JvmStatic
        fun loadAd(slotId: String, request: PAGNativeRequest, listener: PAGNativeAdLoadListener) {
            AdScreen.post {
                if (request.adString.isNullOrBlank()) listener.onError(20001, "No ad")
                else listener.onAdLoaded(PAGNativeAd(PAGNativeAdData(request.context, slotId)))
            }
        }
    }
}
