/*
 * Builds a Mintegral app open adapter from the SDK's adapter parameters, passing on server extras,
 * adm, listener and logger.
 */
package io.cloudx.adapter.mintegral

import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams

object AppOpenFactory : CloudXAppOpenAdapterFactory() {
    /**
     * Unlike the interstitial factory, this one passes no context.
     */
    override fun create(params: CloudXAppOpenAdapterParams): CloudXAppOpenAdapter =
        MintegralAppOpenAdapter(
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger
        )
}
