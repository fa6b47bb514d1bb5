package io.cloudx.sdk

import android.app.Activity

/** A full-screen ad of one ad unit: load it, then show it when ready. */
interface CloudXFullscreenAd<L : CloudXFullscreenAdListener> : CloudXDestroyable {
    var listener: L?
    var revenueListener: CloudXAdRevenueListener?
    var expirationListener: CloudXAdExpirationListener?

    fun load()
    fun isAdReady(): Boolean
    fun show(activity: Activity, placement: String? = null, customData: String? = null)
    fun setExtraParameter(key: String, value: Any?)

    /** Stops reloading an ad that expired while it was held. */
    fun disableExpiredAdReload()
}

interface CloudXFullscreenAdListener {
    fun onAdLoaded(ad: CloudXAd)
    fun onAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onAdDisplayed(ad: CloudXAd)
    fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError)
    fun onAdClicked(ad: CloudXAd)
    fun onAdHidden(ad: CloudXAd)
}

interface CloudXInterstitialAd : CloudXFullscreenAd<CloudXFullscreenAdListener>

interface CloudXRewardedListener : CloudXFullscreenAdListener {
    fun onUserRewarded(ad: CloudXAd, reward: CloudXReward)
}

interface CloudXRewardedAd : CloudXFullscreenAd<CloudXRewardedListener>

interface CloudXAppOpenListener : CloudXFullscreenAdListener

interface CloudXAppOpenAd : CloudXFullscreenAd<CloudXAppOpenListener>

/** Told the revenue of each impression. */
fun interface CloudXAdRevenueListener {
    fun onAdRevenuePaid(ad: CloudXAd)
}

/** Told when an ad that expired while held was replaced by a fresh one. */
fun interface CloudXAdExpirationListener {
    fun onExpiredAdReloaded(expiredAd: CloudXAd, newAd: CloudXAd)
}
