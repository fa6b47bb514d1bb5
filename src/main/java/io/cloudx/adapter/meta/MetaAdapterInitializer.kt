package io.cloudx.adapter.meta

import com.facebook.ads.AdSettings

private var isInitialized: Boolean = false

internal fun getMediationServiceIdentifier(): String = "CLOUDX_$AdapterVersion:$MetaSdkVersion"

internal fun enableMetaAudienceNetworkTestMode(enable: Boolean) {
    AdSettings.setTestMode(enable)
    AdSettings.setDebugBuild(enable)
}
