/*
 * Creates the AdMob interstitial adapter for each interstitial request.
 */
package io.cloudx.adapter.googlewaterfall

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

object InterstitialFactory : CloudXInterstitialAdapterFactory() {
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter {
        // Forwards the ad markup, server extras, listener and logger unchanged.
        return AdmobInterstitialAdapter(params.adm, params.serverExtras, params.listener, params.logger)
    }
}
