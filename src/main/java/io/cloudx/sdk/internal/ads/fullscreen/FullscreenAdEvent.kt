package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

/** A wrapper event as the fullscreen manager handles it, whatever the format. */
internal sealed class FullscreenAdEvent(val ad: CloudXAd) {
    class Show(ad: CloudXAd) : FullscreenAdEvent(ad)
    class Click(ad: CloudXAd) : FullscreenAdEvent(ad)
    class Hide(ad: CloudXAd) : FullscreenAdEvent(ad)
    class Impression(ad: CloudXAd) : FullscreenAdEvent(ad)
    class RevenuePaid(ad: CloudXAd) : FullscreenAdEvent(ad)
    class Error(ad: CloudXAd, val error: CloudXError) : FullscreenAdEvent(ad)
}
