/*
 * Builds a new MintegralRewardedAdapter on each create call from the rewarded params: context,
 * server extras, bid markup, reward, listener and logger, keeping the default handler factory.
 */
package io.cloudx.adapter.mintegral

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

object RewardedFactory : CloudXRewardedAdapterFactory() {

    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        MintegralRewardedAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger
        )
}
