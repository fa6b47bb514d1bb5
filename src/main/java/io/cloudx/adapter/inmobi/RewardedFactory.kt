/*
 * Supplies the CloudX SDK with InMobi rewarded adapters, passing the creation params straight
 * through. The one derived value, whether to reward as soon as the grant arrives, comes from the
 * local extras.
 */
package io.cloudx.adapter.inmobi

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

object RewardedFactory : CloudXRewardedAdapterFactory() {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        InMobiRewardedAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger,
            sdkVersion = params.sdkVersion,
            rewardOnGrant = params.localExtras.rewardOnGrant()
        )
}
