/*
 * Supplies the CloudX SDK with InMobi interstitial adapters. The factory is a stateless singleton
 * object, so every request gets a fresh adapter wired to that request's own listener and logger.
 */
package io.cloudx.adapter.inmobi

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

/**
 * Maps each creation param one-to-one onto an InMobi interstitial adapter.
 */
object InterstitialFactory : CloudXInterstitialAdapterFactory() {
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter =
        InMobiInterstitialAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
            sdkVersion = params.sdkVersion
        )
}
