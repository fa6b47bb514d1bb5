/*
 * Maps the SDK's native-ad parameters onto a new PangleNativeAdapter for each create call, passing
 * the bid markup from params.adm as bidResponse.
 */
package io.cloudx.adapter.pangle

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

internal object NativeFactory : CloudXNativeAdAdapterFactory() {
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter =
        PangleNativeAdapter(
            context = params.context,
            adUnitId = params.adUnitId,
            serverExtras = params.serverExtras,
            localExtras = params.localExtras,
            bidResponse = params.adm,
            adapterListener = params.listener,
            logger = params.logger
        )
}
