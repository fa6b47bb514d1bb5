/*
 * Starts the Mintegral SDK and reports the result to the init listener. It answers at once when an
 * earlier init already succeeded or the credentials are missing, and otherwise from the SDK's
 * status listener.
 */
package io.cloudx.adapter.mintegral

import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.system.SDKInitStatusListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

/** Starts the Mintegral SDK with the app id and key from the server extras. */
object Initializer : CloudXAdapterInitializer() {
    /**
     * Volatile, so a write from the SDK callback is seen by later initialize calls on other
     * threads.
     */
    @Volatile
    var isInitialized = false
        private set

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        // Only a completed success short-circuits; a call made while an init is still pending
        // starts another sdk.init.
        if (isInitialized) {
            listener.onInitialized()
            return
        }
        val appId = params.serverExtras.getString("appId")
        val appKey = params.serverExtras.getString("appKey")
        if (appId.isNullOrEmpty() || appKey.isNullOrEmpty()) {
            params.logger.e("Mintegral app ID or app key is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral app ID or app key is null or empty")
            )
            return
        }
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        // The SDK gets the application context rather than the caller's context.
        sdk.init(sdk.getMBConfigurationMap(appId, appKey), params.context.applicationContext, object : SDKInitStatusListener {
            override fun onInitSuccess() {
                isInitialized = true
                params.logger.d("Mintegral SDK initialized")
                listener.onInitialized()
            }

            // A failure leaves isInitialized false, so the next initialize call tries again.
            override fun onInitFail(errorMsg: String?) {
                params.logger.e("Mintegral SDK failed to initialize: $errorMsg")
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("[Mintegral] $errorMsg")
                )
            }
        })
    }
}
