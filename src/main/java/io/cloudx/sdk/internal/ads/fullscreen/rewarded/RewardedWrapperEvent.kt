/*
 * Defines the rewarded wrapper events. The shared callback kinds each carry the ad, Error carries
 * its error, and Reward carries the granted reward.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

/** Events of a rewarded wrapper; [Reward] goes straight to the listener. */
internal sealed class RewardedWrapperEvent(val ad: CloudXAd) {
    class Show(ad: CloudXAd) : RewardedWrapperEvent(ad)
    class Click(ad: CloudXAd) : RewardedWrapperEvent(ad)
    class Hide(ad: CloudXAd) : RewardedWrapperEvent(ad)
    class Impression(ad: CloudXAd) : RewardedWrapperEvent(ad)
    class RevenuePaid(ad: CloudXAd) : RewardedWrapperEvent(ad)
    /**
     * Built only by the rewarded listener, with the reward from config or, when none is set, the
     * adapter's.
     */
    class Reward(ad: CloudXAd, val reward: CloudXReward) : RewardedWrapperEvent(ad)
    class Error(ad: CloudXAd, val error: CloudXError) : RewardedWrapperEvent(ad)
}
