package io.cloudx.sdk

/** Told what a native ad unit's loads give: a native ad to render, then its impression and clicks. */
interface CloudXNativeAdListener {
    fun onNativeAdLoaded(nativeAd: CloudXNativeAd, ad: CloudXAd)
    fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onNativeAdImpression(ad: CloudXAd)
    fun onNativeAdClicked(ad: CloudXAd)
    fun onNativeAdExpired(ad: CloudXAd)
}
