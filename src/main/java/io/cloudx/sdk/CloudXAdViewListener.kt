package io.cloudx.sdk

/** Told what a banner or MREC ad view does: each load, impression, click and expansion. */
interface CloudXAdViewListener {
    fun onAdLoaded(ad: CloudXAd)
    fun onAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onAdDisplayed(ad: CloudXAd)
    fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError)
    fun onAdClicked(ad: CloudXAd)
    fun onAdExpanded(ad: CloudXAd)
    fun onAdCollapsed(ad: CloudXAd)
}
