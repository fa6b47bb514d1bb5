// Stand-in for Meta Audience Network's entry (com.facebook.ads.AudienceNetworkAds, SDK 6.22.0), an ad
// service that no registry here serves: initialization answers at once on the main thread with
// success, keeping the mediation service name. No network traffic.
package com.facebook.ads

import android.content.Context
import standin.AdScreen

object AudienceNetworkAds {
    var mediationService: String? = null
        private set
    private var initialized = false

    @JvmStatic
    fun isInitialized(context: Context): Boolean = initialized

    @JvmStatic
    fun buildInitSettings(context: Context) = InitSettingsBuilder()

    class InitResult(val isSuccess: Boolean, val message: String)

    fun interface InitListener {
        fun onInitialized(result: InitResult)
    }

    class InitSettingsBuilder {
        private var listener: InitListener? = null
        private var service: String? = null

        fun withMediationService(service: String) = apply { this.service = service }
        fun withInitListener(listener: InitListener) = apply { this.listener = listener }

        fun initialize() {
            mediationService = service
            initialized = true
            AdScreen.post { listener?.onInitialized(InitResult(true, "Initialized")) }
        }
    }
}
