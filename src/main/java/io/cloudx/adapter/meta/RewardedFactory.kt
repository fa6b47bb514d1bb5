/*
 * Builds a Meta rewarded adapter from the SDK's adapter parameters.
 */
package io.cloudx.adapter.meta

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

object RewardedFactory : CloudXRewardedAdapterFactory() {
    /**
     * rewardOnGrant is true only when the local extra "cloudx_reward_on_grant" is the Boolean
     * true; a missing key or any other value gives false.
     */
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        MetaRewardedAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger,
            rewardOnGrant = params.localExtras["cloudx_reward_on_grant"] == true,
        )
}
