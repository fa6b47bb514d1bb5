/*
 * Creates an AdMob native ad adapter for each native request.
 */
package io.cloudx.adapter.googlewaterfall

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

object NativeFactory : CloudXNativeAdAdapterFactory() {
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter {
        // Unlike the interstitial factory, this one also passes the context.
        return AdmobNativeAdapter(params.context, params.adm, params.serverExtras, params.listener, params.logger)
    }
}
