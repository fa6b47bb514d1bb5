/*
 * Builds a MolocoRewardedAdapter from the rewarded adapter params, passing each field straight
 * through and deriving the reward-on-grant flag from localExtras.
 */
package io.cloudx.adapter.moloco

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

object RewardedFactory : CloudXRewardedAdapterFactory() {
    /**
     * rewardOnGrant() is true only when localExtras holds Boolean true under its key, so an absent
     * key, false, or the string "true" defers the reward to dismissal.
     */
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        MolocoRewardedAdapter(
            params.context,
            params.adUnitId,
            params.serverExtras,
            params.adm,
            params.reward,
            params.listener,
            params.logger,
            // Reward-on-grant is read from params.localExtras rather than params.serverExtras.
            params.localExtras.rewardOnGrant(),
        )
}
