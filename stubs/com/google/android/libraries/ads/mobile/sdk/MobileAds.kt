// Stand-in for Google Mobile Ads next-gen SDK's entry (com.google.android.libraries.ads.mobile.sdk.MobileAds,
// GMA Next-Gen SDK 1.5.0), an ad service that no registry here serves: initialize answers with a ready
// status for a non-blank application id. No network traffic.
package com.google.android.libraries.ads.mobile.sdk

import android.content.Context
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener
import standin.AdScreen

object MobileAds {
    @Volatile
    var isInitialized = false
        private set

    @JvmStatic
    fun initialize(context: Context, config: InitializationConfig, listener: OnAdapterInitializationCompleteListener) {
        isInitialized = config.applicationId.isNotBlank()
        AdScreen.post { listener.onAdapterInitializationComplete(InitializationStatus(isInitialized)) }
    }

    @JvmStatic
    fun getVersion(): String = "1.5.0"
}
