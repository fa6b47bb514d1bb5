/*
 * Defines the app-open events the adapter wrapper emits, one per shared adapter callback. Each
 * carries the ad, and Error also carries its error.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

/** Events of an app-open wrapper. */
internal sealed class AppOpenWrapperEvent(val ad: CloudXAd) {
    class Show(ad: CloudXAd) : AppOpenWrapperEvent(ad)
    class Click(ad: CloudXAd) : AppOpenWrapperEvent(ad)
    class Hide(ad: CloudXAd) : AppOpenWrapperEvent(ad)
    class Impression(ad: CloudXAd) : AppOpenWrapperEvent(ad)
    class RevenuePaid(ad: CloudXAd) : AppOpenWrapperEvent(ad)
    /**
     * Built both for adapter errors after loading and for shows rejected as expired.
     */
    class Error(ad: CloudXAd, val error: CloudXError) : AppOpenWrapperEvent(ad)
}
