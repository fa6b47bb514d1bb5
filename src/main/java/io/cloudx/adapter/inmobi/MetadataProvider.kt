/*
 * Reports to the CloudX SDK which adapter and InMobi SDK versions are in use. It also gives the
 * lowest supported CloudX SDK version and the ad formats this adapter can serve.
 */
package io.cloudx.adapter.inmobi

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = AdapterVersion

    override val networkSdkVersion: String = InMobiSdkVersion

    override val minimumSdkVersion: String = "4.2.0"

    /**
     * Numeric form of minimumSdkVersion; the two values must be changed together.
     */
    override val minimumSdkVersionCode: Int = 4002000

    override val adapterApiVersion: Int = 1

    /**
     * A new Bundle is built on each call, listing seven format names under the supportedAdFormats
     * key.
     */
    override fun getExtras(): Bundle {
        return Bundle().apply {
            putStringArrayList(
                "supportedAdFormats",
                CloudXAdapterAdFormat.names(
                    CloudXAdapterAdFormat.BANNER,
                    CloudXAdapterAdFormat.MREC,
                    CloudXAdapterAdFormat.INTERSTITIAL,
                    CloudXAdapterAdFormat.REWARDED,
                    CloudXAdapterAdFormat.NATIVE,
                    CloudXAdapterAdFormat.NATIVE_BANNER,
                    CloudXAdapterAdFormat.NATIVE_MREC
                )
            )
        }
    }
}
