// Stand-in for Mintegral's native media view (com.mbridge.msdk.nativex.view.MBMediaView, SDK 17.1.81): a
// plain FrameLayout that holds the campaign; the stand-in plays no video.
package com.mbridge.msdk.nativex.view

import android.content.Context
import android.widget.FrameLayout
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.OnMBMediaViewListener

class MBMediaView(context: Context) : FrameLayout(context) {
    private var campaign: Campaign? = null
    private var listener: OnMBMediaViewListener? = null
    private var allowFullScreen = true

    val mediaContentAspectRatio: Float get() = if (campaign == null) 0f else 16f / 9f

    fun setNativeAd(campaign: Campaign) {
        this.campaign = campaign
    }

    fun setIsAllowFullScreen(allow: Boolean) {
        allowFullScreen = allow
    }

    fun setOnMediaViewListener(listener: OnMBMediaViewListener?) {
        this.listener = listener
    }

    fun destory() {
        campaign = null
        listener = null
        removeAllViews()
    }
}
