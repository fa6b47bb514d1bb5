/*
 * Starts Meta Audience Network for the CloudX SDK and exposes helpers for its mediation identifier
 * and test mode. Initializer applies test mode on every call and answers at once if a prior start
 * succeeded. Otherwise it asks Audience Network to initialize and relays the result to the
 * listener.
 */
package io.cloudx.adapter.meta

import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

/**
 * Set only on success, so after a failure the next initialize call tries again.
 */
private var isInitialized: Boolean = false

internal fun getMediationServiceIdentifier(): String = "CLOUDX_$AdapterVersion:$MetaSdkVersion"

internal fun enableMetaAudienceNetworkTestMode(enable: Boolean) {
    AdSettings.setTestMode(enable)
    AdSettings.setDebugBuild(enable)
}

/**
 * Starts Audience Network once, naming CloudX as the mediation service; test mode follows the
 * SDK's.
 */
object Initializer : CloudXAdapterInitializer() {
    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        // Runs before the early return, so test mode follows every call.
        enableMetaAudienceNetworkTestMode(params.testMode)
        if (isInitialized) {
            listener.onInitialized()
            return
        }
        AudienceNetworkAds.buildInitSettings(params.context.applicationContext)
            .withMediationService(getMediationServiceIdentifier())
            .withInitListener { result ->
                if (result.isSuccess) {
                    isInitialized = true
                    params.logger.d("Meta Audience Network initialized")
                    listener.onInitialized()
                } else {
                    params.logger.e("Meta Audience Network failed to initialize: ${result.message}")
                    listener.onInitializationFailed(
                        CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("Meta: ${result.message}")
                    )
                }
            }
            .initialize()
    }
}
