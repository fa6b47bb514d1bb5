/*
 * Starts the InMobi SDK and reports the result to the init listener. It does so at once when the
 * SDK already runs or the account id is missing, and otherwise from InMobiSdk.init's callback.
 */
package io.cloudx.adapter.inmobi

import com.inmobi.sdk.InMobiSdk

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

/**
 * Starts the InMobi SDK with the account id from the server extras and keeps the partner name that
 * the ad requests carry as "tp".
 */
object Initializer : CloudXAdapterInitializer() {
    @Volatile
    var partnerName: String? = null
        private set

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        // This is read before the initialized check, so a repeat call still refreshes the partner
        // name.
        partnerName = params.serverExtras.getInMobiPartnerName()
        if (InMobiSdk.isSDKInitialized()) {
            listener.onInitialized()
            return
        }
        val accountId = params.serverExtras.getInMobiAccountId()
        // A null or empty account id fails the init without calling the SDK.
        if (accountId.isNullOrEmpty()) {
            params.logger.e("InMobi account ID is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("InMobi account ID is null or empty")
            )
            return
        }
        // The callback gets a null error on success; otherwise the error's message goes into both
        // the log and the reported failure.
        InMobiSdk.init(params.context, accountId, null) { error ->
            if (error == null) {
                params.logger.d("InMobi SDK initialized")
                listener.onInitialized()
            } else {
                params.logger.e("InMobi SDK failed to initialize: ${error.message}")
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("InMobi: ${error.message}")
                )
            }
        }
    }
}
