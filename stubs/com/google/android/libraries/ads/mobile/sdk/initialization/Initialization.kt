// Stand-in for GMA Next-Gen SDK's initialization types (com.google.android.libraries.ads.mobile.sdk
// .initialization: InitializationConfig, InitializationStatus, OnAdapterInitializationCompleteListener;
// SDK 1.5.0).
package com.google.android.libraries.ads.mobile.sdk.initialization

class InitializationConfig private constructor(val applicationId: String) {
    class Builder(private val applicationId: String) {
        fun build() = InitializationConfig(applicationId)
    }
}

class InitializationStatus(val isReady: Boolean)

fun interface OnAdapterInitializationCompleteListener {
    fun onAdapterInitializationComplete(status: InitializationStatus)
}
