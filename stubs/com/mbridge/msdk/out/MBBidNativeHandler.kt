// Stand-in for Mintegral's bid native handler (com.mbridge.msdk.out.MBBidNativeHandler, SDK 17.1.81), an
// ad service that no registry here serves. bidLoad(token) fills one campaign when the SDK is
// initialized and the token is not blank, else reports a load error; registerView logs the
// impression and clicks on the registered views report the click. No network traffic.
package com.mbridge.msdk.out

import android.content.Context
import android.view.View
import standin.AdScreen

class MBBidNativeHandler(private val properties: Map<String, Any>, private val context: Context) {
    private var listener: NativeListener.NativeAdListener? = null
    private var token: String? = null
    val creativeIdWithUnitId: String? get() = token?.let { "${properties["unit_id"]}-${it.hashCode().toUInt()}" }

    fun setAdListener(listener: NativeListener.NativeAdListener?) {
        this.listener = listener
    }

    fun bidLoad(token: String) {
        AdScreen.post {
            if (!MBridgeSDKFactory.getMBridgeSDK().isInitialized || token.isBlank()) {
                listener?.onAdLoadError("no ads available")
                return@post
            }
            this.token = token
            val campaign = Campaign("Mintegral app", "A Mintegral native ad", "Install", 4.5, null, null, 0)
            listener?.onAdLoaded(listOf(campaign), 0)
        }
    }

    fun registerView(view: View, clickableViews: List<View>, campaign: Campaign) {
        clickableViews.forEach { it.setOnClickListener { listener?.onAdClick(campaign) } }
        listener?.onLoggingImpression(0)
    }

    fun unregisterView(view: View, clickableViews: List<View>, campaign: Campaign) {
        clickableViews.forEach { it.setOnClickListener(null) }
    }

    fun bidRelease() {
        token = null
    }

    companion object {
        @JvmStatic
        fun getNativeProperties(placementId: String, unitId: String): MutableMap<String, Any> =
            mutableMapOf("placement_id" to placementId, "unit_id" to unitId)
    }
}
