/*
 * Builds a Mintegral interstitial adapter from the SDK's adapter parameters.
 */
package io.cloudx.adapter.mintegral

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

object InterstitialFactory : CloudXInterstitialAdapterFactory() {
    /**
     * Each call constructs a new adapter and passes context, server extras, adm, listener and
     * logger through unchanged.
     */
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter =
        MintegralInterstitialAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger
        )
}
