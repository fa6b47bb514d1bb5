// Stand-in for GMA Next-Gen SDK's common types (com.google.android.libraries.ads.mobile.sdk.common:
// AdRequest, AdLoadCallback, LoadAdError, ResponseInfo, AdSourceResponseInfo, AdValue,
// FullScreenContentError, PreloadConfiguration, PreloadCallback; SDK 1.5.0).
package com.google.android.libraries.ads.mobile.sdk.common

import android.os.Bundle

open class AdRequest internal constructor(val adUnitId: String, val requestAgent: String?) {
    class Builder(private val adUnitId: String) {
        private var requestAgent: String? = null
        fun setRequestAgent(agent: String) = apply { requestAgent = agent }
        fun build() = AdRequest(adUnitId, requestAgent)
    }
}

interface AdLoadCallback<T> {
    fun onAdLoaded(ad: T) {}
    fun onAdFailedToLoad(adError: LoadAdError) {}
}

class LoadAdError(val code: ErrorCode, val message: String, val responseInfo: ResponseInfo?) {
    enum class ErrorCode { INTERNAL_ERROR, INVALID_REQUEST, NETWORK_ERROR, NO_FILL, APP_ID_MISSING }
}

class AdSourceResponseInfo(val name: String?, val instanceName: String?)

class ResponseInfo(
    val responseId: String?,
    val loadedAdSourceResponseInfo: AdSourceResponseInfo?,
    val responseExtras: Bundle?,
)

class AdValue(val valueMicros: Long, val currencyCode: String, val precisionType: PrecisionType) {
    enum class PrecisionType { UNKNOWN, ESTIMATED, PUBLISHER_PROVIDED, PRECISE }
}

class FullScreenContentError(val message: String)

class PreloadConfiguration(val adRequest: AdRequest, val bufferSize: Int = 2)

interface PreloadCallback {
    fun onAdPreloaded(preloadId: String, responseInfo: ResponseInfo) {}
    fun onAdFailedToPreload(preloadId: String, adError: LoadAdError) {}
    fun onAdsExhausted(preloadId: String) {}
}
