// Stand-in for Mintegral's bid-loaded full-screen ads (MBBidRewardVideoHandler, MBBidNewInterstitialHandler,
// SDK 17.1.81): the shared part. loadFromBid(token) fills when the SDK is initialized and the token is
// not blank (campaign then resources loaded), else the resource load fails; showFromBid(activity) puts
// up the stand-in ad screen: shown, the video complete, and once the viewer closes it, closed with a
// complete view. No network traffic.
package com.mbridge.msdk.out

import android.app.Activity
import android.content.Context
import standin.AdScreen

abstract class BidAd internal constructor(private val placementId: String, private val unitId: String) {
    private var token: String? = null
    val isBidReady: Boolean get() = token != null
    val creativeIdWithUnitId: String? get() = token?.let { "$unitId-${it.hashCode().toUInt()}" }

    internal abstract fun loaded(ids: MBridgeIds)
    internal abstract fun failed(ids: MBridgeIds, message: String)
    internal abstract fun shown(ids: MBridgeIds)
    internal abstract fun closed(ids: MBridgeIds)

    fun loadFromBid(token: String) {
        val ids = MBridgeIds(placementId, unitId, token)
        AdScreen.post {
            if (!MBridgeSDKFactory.getMBridgeSDK().isInitialized || token.isBlank()) {
                failed(ids, "no ads available")
            } else {
                this.token = token
                loaded(ids)
            }
        }
    }

    fun showFromBid(activity: Activity) {
        val ids = MBridgeIds(placementId, unitId, token ?: return)
        token = null
        AdScreen.show(activity, "Mintegral ad, unit $unitId", onShown = { shown(ids) }, onClosed = { closed(ids) })
    }
}

class MBBidRewardVideoHandler(context: Context, placementId: String, unitId: String) : BidAd(placementId, unitId) {
    private var listener: RewardVideoListener? = null

    fun setRewardVideoListener(listener: RewardVideoListener?) {
        this.listener = listener
    }

    override fun loaded(ids: MBridgeIds) {
        listener?.onLoadSuccess(ids)
        listener?.onVideoLoadSuccess(ids)
    }

    override fun failed(ids: MBridgeIds, message: String) {
        listener?.onVideoLoadFail(ids, message)
    }

    override fun shown(ids: MBridgeIds) {
        listener?.onAdShow(ids)
        listener?.onVideoComplete(ids)
        listener?.onEndcardShow(ids)
    }

    override fun closed(ids: MBridgeIds) {
        listener?.onAdClose(ids, RewardInfo(true))
    }
}
