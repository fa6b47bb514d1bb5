/*
 * Rewarded ad wrapper: a fullscreen wrapper that emits rewarded wrapper events.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

internal interface RewardedWrapper : FullscreenAdWrapper<RewardedWrapperEvent>
