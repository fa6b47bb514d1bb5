/*
 * Defines the interstitial wrapper events. Each carries the ad, Error also carries its error, and
 * one kind exists beyond the shared callbacks.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

/** Events of an interstitial wrapper. */
internal sealed class InterstitialWrapperEvent(val ad: CloudXAd) {
    /**
     * Not built by the adapter wrapper's event table. The interstitial manager maps it to no
     * fullscreen event.
     */
    class Load(ad: CloudXAd) : InterstitialWrapperEvent(ad)
    class Show(ad: CloudXAd) : InterstitialWrapperEvent(ad)
    class Click(ad: CloudXAd) : InterstitialWrapperEvent(ad)
    class Hide(ad: CloudXAd) : InterstitialWrapperEvent(ad)
    class Impression(ad: CloudXAd) : InterstitialWrapperEvent(ad)
    class RevenuePaid(ad: CloudXAd) : InterstitialWrapperEvent(ad)
    class Error(ad: CloudXAd, val error: CloudXError) : InterstitialWrapperEvent(ad)
}
