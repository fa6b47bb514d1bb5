/*
 * Reports this adapter's versions and the ad formats it supports to the CloudX SDK.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion = AdapterVersion
    override val networkSdkVersion = AdmobAdsSdkVersion
    override val minimumSdkVersion = "4.5.0"
    /**
     * 4_005_000 = 4×1,000,000 + 5×1,000 + 0, the same version as "4.5.0".
     */
    override val minimumSdkVersionCode = 4_005_000
    override val adapterApiVersion = 1
    override fun getExtras(): Bundle {
        return Bundle().apply {
            // Lists all six formats, both the fullscreen and the worker-prefetched ones handled by
            // the initializer.
            putStringArrayList("supportedAdFormats", CloudXAdapterAdFormat.names(
                CloudXAdapterAdFormat.BANNER,
                CloudXAdapterAdFormat.MREC,
                CloudXAdapterAdFormat.INTERSTITIAL,
                CloudXAdapterAdFormat.REWARDED,
                CloudXAdapterAdFormat.NATIVE,
                CloudXAdapterAdFormat.APP_OPEN,
            ))
        }
    }
}
