package io.cloudx.adapter.pangle

import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider() {
    private const val adapterVersion = AdapterVersion
    private const val networkSdkVersion = PangleSdkVersion
    private const val minimumSdkVersion = "4.3.0"
    /**
     * Encodes minimumSdkVersion as major * 1,000,000 + minor * 1,000 + patch, so "4.3.0" gives
     * 4,003,000. Keep both values in step.
     */
    private const val minimumSdkVersionCode = 4_003_000

    /**
     * Adapter API version.
     */
    private const val adapterApiVersion = 1

    override fun getAdapterVersion() = adapterVersion

    override fun getNetworkSdkVersion() = networkSdkVersion

    override fun getMinimumSdkVersion() = minimumSdkVersion

    override fun getMinimumSdkVersionCode() = minimumSdkVersionCode

    override fun getAdapterApiVersion() = adapterApiVersion

    /**
     * Lists every ad format this adapter reports support for under the "supportedAdFormats" key.
     */
    override fun getExtras() = Bundle().apply {
        putStringArrayList(
            "supportedAdFormats",
            CloudXAdapterAdFormat.names(
                CloudXAdapterAdFormat.BANNER,
                CloudXAdapterAdFormat.MREC,
                CloudXAdapterAdFormat.INTERSTITIAL,
                CloudXAdapterAdFormat.REWARDED,
                CloudXAdapterAdFormat.APP_OPEN,
                CloudXAdapterAdFormat.NATIVE,
                CloudXAdapterAdFormat.NATIVE_BANNER,
                CloudXAdapterAdFormat.NATIVE_MREC
            )
        )
    }
}
