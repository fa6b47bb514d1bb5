/*
 * Each create call builds a new VungleInterstitialAdapter from the params' context, server extras,
 * ad markup, listener and logger, passed through unchanged; the factory keeps no state.
 */
package io.cloudx.adapter.vungle

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

internal object InterstitialFactory : CloudXInterstitialAdapterFactory() {
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter =
        VungleInterstitialAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
        )
}
