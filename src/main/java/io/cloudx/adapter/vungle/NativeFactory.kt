/*
 * Each create call builds a new VungleNativeAdapter and passes it the params' context, server
 * extras, ad markup, listener and logger unchanged; the factory holds no state.
 */
package io.cloudx.adapter.vungle

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

internal object NativeFactory : CloudXNativeAdAdapterFactory() {
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter =
        VungleNativeAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
        )
}
