// Stand-in for Meta Audience Network's rewarded listener (com.facebook.ads.RewardedVideoAdExtendedListener,
// SDK 6.22.0).
package com.facebook.ads

interface RewardedVideoAdExtendedListener {
    fun onAdLoaded(ad: Ad?)
    fun onError(ad: Ad?, adError: AdError?)
    fun onAdClicked(ad: Ad?)
    fun onLoggingImpression(ad: Ad?)
    fun onRewardedVideoCompleted()
    fun onRewardedVideoClosed()
    fun onRewardedVideoActivityDestroyed()
}
