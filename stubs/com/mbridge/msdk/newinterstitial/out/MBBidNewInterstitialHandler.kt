// Stand-in for Mintegral's bid interstitial (com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler,
// SDK 17.1.81); the loading and showing are described in stubs/com/mbridge/msdk/out/BidAd.kt.
package com.mbridge.msdk.newinterstitial.out

import android.content.Context
import com.mbridge.msdk.out.BidAd
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

class MBBidNewInterstitialHandler(context: Context, placementId: String, unitId: String) : BidAd(placementId, unitId) {
    private var listener: NewInterstitialListener? = null

    fun setInterstitialVideoListener(listener: NewInterstitialListener?) {
        this.listener = listener
    }

    override fun loaded(ids: MBridgeIds) {
        listener?.onLoadCampaignSuccess(ids)
        listener?.onResourceLoadSuccess(ids)
    }

    override fun failed(ids: MBridgeIds, message: String) {
        listener?.onResourceLoadFail(ids, message)
    }

    /**
     * Reports the video complete as soon as the ad shows, not when playback ends as in Mintegral's
     * SDK.
     */
    override fun shown(ids: MBridgeIds) {
        listener?.onAdShow(ids)
        listener?.onVideoComplete(ids)
    }

    override fun closed(ids: MBridgeIds) {
        listener?.onAdClose(ids, RewardInfo(true))
    }
}
