/*
 * Reports the Moloco adapter's metadata to the CloudX SDK: the version constants from
 * MolocoMetadataProvider.kt, the minimum SDK version fields and the ad formats the adapter
 * supports.
 */
package io.cloudx.adapter.moloco

import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = AdapterVersion
    override val networkSdkVersion: String = MolocoSdkVersion

    override val minimumSdkVersion: String = "4.2.0"
    /**
     * 4.2.0 matches 4×1,000,000 + 2×1,000 + 0, so this code and minimumSdkVersion change together.
     */
    override val minimumSdkVersionCode: Int = 4002000
    override val adapterApiVersion: Int = 1

    /**
     * Builds a new Bundle on every call, with seven format names under the supportedAdFormats key.
     */
    override fun getExtras(): Bundle = Bundle().apply {
        putStringArrayList(
            "supportedAdFormats",
            CloudXAdapterAdFormat.names(
                CloudXAdapterAdFormat.BANNER,
                CloudXAdapterAdFormat.MREC,
                CloudXAdapterAdFormat.INTERSTITIAL,
                CloudXAdapterAdFormat.REWARDED,
                CloudXAdapterAdFormat.NATIVE,
                CloudXAdapterAdFormat.NATIVE_BANNER,
                CloudXAdapterAdFormat.NATIVE_MREC,
            )
        )
    }
}
