/*
 * Creates a MobileFuse rewarded adapter for each CloudX rewarded request. It passes the params
 * through and reads rewardOnGrant from the local extras, so earn-time rewarding is on only when
 * the value under the cloudx_reward_on_grant key is Boolean true.
 */
package io.cloudx.adapter.mobilefuse

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

internal object RewardedFactory : CloudXRewardedAdapterFactory() {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        MobileFuseRewardedAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger,
            rewardOnGrant = params.localExtras.rewardOnGrant(),
        )
}
