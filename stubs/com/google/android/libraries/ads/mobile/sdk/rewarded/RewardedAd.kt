// Stand-in for GMA Next-Gen SDK's rewarded ad (com.google.android.libraries.ads.mobile.sdk.rewarded:
// RewardedAd, RewardedAdEventCallback, RewardedAdPreloader, RewardItem,
// OnUserEarnedRewardListener; SDK 1.5.0), an ad service that no
// registry here serves. Ads come from the preloader (see common/StandInAds.kt); show(activity) puts up
// the stand-in ad screen: showed, impression, paid, the reward earned, and once the viewer closes it, dismissed. A second
// show fails to show. No network traffic.
package com.google.android.libraries.ads.mobile.sdk.rewarded

import android.app.Activity
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo
import com.google.android.libraries.ads.mobile.sdk.common.StandInAds
import com.google.android.libraries.ads.mobile.sdk.common.StandInPreloader
import standin.AdScreen

interface RewardedAdEventCallback {
    fun onAdShowedFullScreenContent() {}
    fun onAdDismissedFullScreenContent() {}
    fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {}
    fun onAdImpression() {}
    fun onAdClicked() {}
    fun onAdPaid(value: AdValue) {}
}

class RewardItem(val amount: Int, val type: String)

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

class RewardedAd internal constructor(val adUnitId: String, val responseInfo: ResponseInfo) {
    var adEventCallback: RewardedAdEventCallback? = null
    private var shown = false

    fun show(activity: Activity, onUserEarnedRewardListener: OnUserEarnedRewardListener) {
        if (shown) return adEventCallback?.onAdFailedToShowFullScreenContent(FullScreenContentError("The ad has already been shown")) ?: Unit
        shown = true
        AdScreen.show(activity, "Google rewarded ad, unit $adUnitId", onShown = {
            adEventCallback?.onAdShowedFullScreenContent()
            adEventCallback?.onAdImpression()
            adEventCallback?.onAdPaid(StandInAds.paid)
            onUserEarnedRewardListener.onUserEarnedReward(RewardItem(1, "coins"))
        }, onClosed = { adEventCallback?.onAdDismissedFullScreenContent() })
    }
}

object RewardedAdPreloader {
    private val preloader = StandInPreloader({ request, info -> RewardedAd(request.adUnitId, info) }, { it.responseInfo })

    @JvmStatic fun start(preloadId: String, config: PreloadConfiguration, callback: PreloadCallback) = preloader.start(preloadId, config, callback)
    @JvmStatic fun isAdAvailable(preloadId: String) = preloader.isAdAvailable(preloadId)
    @JvmStatic fun peekAdResponseInfo(preloadId: String) = preloader.peekAdResponseInfo(preloadId)
    @JvmStatic fun pollAd(preloadId: String) = preloader.pollAd(preloadId)
    @JvmStatic fun destroy(preloadId: String) = preloader.destroy(preloadId)
    @JvmStatic fun destroyAll() = preloader.destroyAll()
}
