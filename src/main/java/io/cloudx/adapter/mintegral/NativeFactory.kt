/*
 * Builds a new MintegralNativeAdapter on each create call, passing the native params' context,
 * server and local extras, bid markup, listener and logger through unchanged.
 */
package io.cloudx.adapter.mintegral

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

object NativeFactory : CloudXNativeAdAdapterFactory() {

    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter =
        MintegralNativeAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            localExtras = params.localExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger
        )
}
