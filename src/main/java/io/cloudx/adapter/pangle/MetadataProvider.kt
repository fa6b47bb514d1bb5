/*
 * Describes the Pangle adapter to the CloudX SDK: version strings come from the constants in
 * PangleMetadataProvider.kt, alongside a minimum SDK requirement and an extras bundle listing the
 * ad formats the adapter declares.
 */
package io.cloudx.adapter.pangle

import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = AdapterVersion
    override val networkSdkVersion: String = PangleSdkVersion
    override val minimumSdkVersion: String = "4.3.0"
    /**
     * Numeric form of minimumSdkVersion, matching major * 1_000_000 + minor * 1_000 + patch: 4.3.0
     * gives 4_003_000.
     */
    override val minimumSdkVersionCode: Int = 4_003_000

    /**
     * Adapter API version.
     */
    override val adapterApiVersion: Int = 1

    /**
     * Builds a new Bundle on every call, with the format names stored under the key
     * supportedAdFormats.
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
