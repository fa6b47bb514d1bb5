/*
 * Creates the App Open adapter, passing the bid's adm, server extras, listener and logger straight
 * from the params it receives.
 */
package io.cloudx.adapter.googlewaterfall

import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams

/** Factory for GMA App Open format. */
public object AppOpenFactory : CloudXAppOpenAdapterFactory() {
  override fun create(params: CloudXAppOpenAdapterParams): CloudXAppOpenAdapter =
    AdmobAppOpenAdapter(
      adm = params.adm,
      serverExtras = params.serverExtras,
      listener = params.listener,
      logger = params.logger,
    )
}
