// Stand-in for Meta Audience Network's rewarded video (com.facebook.ads.RewardedVideoAd, SDK 6.22.0),
// an ad service that no registry here serves. loadAd(config) fills when the bid is not blank and
// fails with NO_FILL otherwise; show() puts up the stand-in ad screen: impression, the completed
// video, and once the viewer closes it, closed. No network traffic.
package com.facebook.ads

import android.content.Context
import standin.AdScreen

class RewardedVideoAd(private val context: Context, override val placementId: String) : Ad {
    var isAdLoaded = false
        private set
    var isAdInvalidated = false
        private set
    private var listener: RewardedVideoAdExtendedListener? = null

    fun buildLoadAdConfig() = LoadConfigBuilder()

    fun loadAd(config: LoadConfig) {
        listener = config.listener
        AdScreen.post {
            if (isAdInvalidated) return@post
            if (config.bid.isNullOrBlank()) {
                listener?.onError(this, AdError(AdError.NO_FILL_ERROR_CODE, "No fill"))
            } else {
                isAdLoaded = true
                listener?.onAdLoaded(this)
            }
        }
    }

    fun show(): Boolean {
        if (!isAdLoaded || isAdInvalidated) return false
        isAdLoaded = false
        AdScreen.show(context, "Meta Audience Network ad, placement $placementId", onShown = {
            listener?.onLoggingImpression(this)
            listener?.onRewardedVideoCompleted()
        }, onClosed = {
            listener?.onRewardedVideoClosed()
        })
        return true
    }

    fun destroy() {
        isAdLoaded = false
        isAdInvalidated = true
        listener = null
    }

    class LoadConfig(val listener: RewardedVideoAdExtendedListener?, val bid: String?)

    class LoadConfigBuilder {
        private var listener: RewardedVideoAdExtendedListener? = null
        private var bid: String? = null

        fun withAdListener(listener: RewardedVideoAdExtendedListener) = apply { this.listener = listener }
        fun withBid(bid: String) = apply { this.bid = bid }
        fun build() = LoadConfig(listener, bid)
    }
}
