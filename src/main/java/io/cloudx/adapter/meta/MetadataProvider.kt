/*
 * Describes the Meta adapter to the SDK: its versions, the lowest SDK it accepts, and the ad
 * formats it serves.
 */
package io.cloudx.adapter.meta

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = AdapterVersion
    override val networkSdkVersion: String = MetaSdkVersion
    override val minimumSdkVersion: String = "4.2.0"
    override val minimumSdkVersionCode: Int = 4002000
    override val adapterApiVersion: Int = 1

    override fun getExtras(): Bundle = Bundle().apply {
        // Rewarded is the only format listed as supported.
        putStringArrayList("supportedAdFormats", CloudXAdapterAdFormat.names(CloudXAdapterAdFormat.REWARDED))
    }
}
