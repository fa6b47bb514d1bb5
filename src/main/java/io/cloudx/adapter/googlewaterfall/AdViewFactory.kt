/*
 * Builds an AdmobAdViewAdapter from the SDK's adapter params, passing adm, server extras, listener
 * and logger through; the dispatcher and grace period keep their defaults.
 */
package io.cloudx.adapter.googlewaterfall

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

internal object AdViewFactory : CloudXAdViewAdapterFactory() {

    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter {
        return AdmobAdViewAdapter(
            adm = params.adm,
            serverExtras = params.serverExtras,
            listener = params.listener,
            logger = params.logger,
        )
    }
}
