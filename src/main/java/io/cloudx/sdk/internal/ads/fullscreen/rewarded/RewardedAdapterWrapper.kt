/*
 * Specializes the fullscreen adapter wrapper for rewarded ads and adds reward handling. The
 * listener forwards the shared callbacks to the common listener but handles onUserRewarded itself.
 * A grant is recorded through the base class's reward telemetry and emitted as a Reward event.
 * rewardProvider is asked at each grant, not at construction. isFirstLook is only stored here.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXFullscreenAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdapterWrapper

/**
 * A rewarded network adapter (or the renderer, for a CloudX bid) as a [RewardedWrapper]. A grant
 * carries the reward the current config names ([rewardProvider]), else the adapter's.
 */
internal class RewardedAdapterWrapper(
    ad: CloudXAd,
    lifecycleTracker: AdLifecycleTracker,
    bidPayload: String,
    val isFirstLook: Boolean,
    freshness: FullscreenAdFreshness,
    networkRequestStartGate: NetworkRequestStartGate,
    private val rewardProvider: () -> CloudXReward?,
    private val adapterProvider: (CloudXRewardedAdapterListener) -> CloudXRewardedAdapter,
) : FullscreenAdapterWrapper<RewardedWrapperEvent, CloudXRewardedAdapterListener>(
    ad, lifecycleTracker, bidPayload, freshness, networkRequestStartGate, EVENTS,
), RewardedWrapper {

    override fun createAdapter(listener: CloudXRewardedAdapterListener) = adapterProvider(listener)

    override fun adapterListener(common: CloudXFullscreenAdapterListener): CloudXRewardedAdapterListener =
        object : CloudXRewardedAdapterListener, CloudXFullscreenAdapterListener by common {
            override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) {
                // If rewardProvider returns a reward, it replaces the adapter's reward; if it
                // returns null, the adapter's reward passes through. The same value goes to both
                // telemetry and the event.
                val granted = rewardProvider() ?: reward
                trackReward(granted)
                // Goes through the base class's non-suspending emit, so a full buffer drops this
                // reward event with only a warning logged.
                emit(RewardedWrapperEvent.Reward(currentAd, granted))
            }
        }

    private companion object {
        /**
         * Events has no reward builder, so the Reward event is built directly in the listener
         * above.
         */
        val EVENTS = Events<RewardedWrapperEvent>(
            show = RewardedWrapperEvent::Show,
            click = RewardedWrapperEvent::Click,
            hide = RewardedWrapperEvent::Hide,
            impression = RewardedWrapperEvent::Impression,
            revenuePaid = RewardedWrapperEvent::RevenuePaid,
            error = RewardedWrapperEvent::Error,
        )
    }
}
