// Stand-in for the Moloco SDK's publisher types (com.moloco.sdk.publisher: MediationInfo, Initialization,
// MolocoInitStatus, MolocoInitializationListener, MolocoAd, MolocoAdError, AdLoad,
// RewardedInterstitialAdShowListener; SDK 4.13.0).
package com.moloco.sdk.publisher

class MediationInfo(val name: String)

enum class Initialization { SUCCESS, FAILURE }

class MolocoInitStatus(val initialization: Initialization, val description: String)

fun interface MolocoInitializationListener {
    fun onMolocoInitializationStatus(initStatus: MolocoInitStatus)
}

class MolocoAd(val networkName: String, val revenue: Float?)

class MolocoAdError(val networkName: String, val adUnitId: String, val errorType: ErrorType, val description: String) {
    enum class ErrorType(val errorCode: Int) {
        SDK_INIT_ERROR(1000),
        SDK_PERSISTENT_HTTP_REQUEST_FAILED_TO_INIT(1001),
        SDK_INVALID_CONFIGURATION(1002),
        AD_LOAD_FAILED_SDK_NOT_INIT(2000),
        AD_LOAD_FAILED(2001),
        AD_LOAD_TIMEOUT_ERROR(2002),
        AD_LOAD_LIMIT_REACHED(2003),
        AD_BID_PARSE_ERROR(2004),
        AD_LOAD_WEBVIEW_FAILED(2005),
        AD_SIGNAL_COLLECTION_FAILED(2006),
        AD_SHOW_ERROR(3000),
        AD_SHOW_ERROR_NOT_LOADED(3001),
        AD_SHOW_ERROR_ALREADY_DISPLAYING(3002),
    }

    enum class AdCreateError(val errorCode: Int, val description: String) {
        SDK_INIT_WAS_NOT_COMPLETED(100, "SDK initialization was not completed"),
        SDK_INIT_FAILED(101, "SDK initialization failed"),
        UNABLE_TO_CREATE_AD(102, "Unable to create the ad"),
    }
}

interface AdLoad {
    fun load(bidResponseJson: String, listener: Listener?)
    val isLoaded: Boolean

    interface Listener {
        fun onAdLoadSuccess(molocoAd: MolocoAd)
        fun onAdLoadFailed(molocoAdError: MolocoAdError)
    }
}

interface RewardedInterstitialAdShowListener {
    fun onAdShowSuccess(molocoAd: MolocoAd)
    fun onAdShowFailed(molocoAdError: MolocoAdError)
    fun onAdClicked(molocoAd: MolocoAd)
    fun onAdHidden(molocoAd: MolocoAd)
    fun onRewardedVideoStarted(molocoAd: MolocoAd)
    fun onRewardedVideoCompleted(molocoAd: MolocoAd)
    fun onUserRewarded(molocoAd: MolocoAd)
}
