package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

/**
 * Interstitial ad wrapper. Full screen ad.
 */
internal interface InterstitialWrapper: FullscreenAdWrapper<InterstitialWrapperEvent> {
}
