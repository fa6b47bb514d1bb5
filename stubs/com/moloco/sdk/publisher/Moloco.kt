// Stand-in for the Moloco SDK's entry and rewarded ad (com.moloco.sdk.publisher.Moloco and
// RewardedInterstitialAd, SDK 4.13.0), an ad service that no registry here serves. initialize answers
// on the main thread: success for a non-blank app key, failure otherwise; createRewardedInterstitial
// answers with an ad once initialized (else SDK_INIT_WAS_NOT_COMPLETED); load(bid) fills when the bid is
// not blank and fails with AD_LOAD_FAILED otherwise; show() puts up the stand-in ad screen: shown,
// video started and completed, user rewarded, and once the viewer closes it, hidden. No network traffic.
package com.moloco.sdk.publisher

import android.content.Context
import com.moloco.sdk.publisher.init.MolocoInitParams
import standin.AdScreen

object Moloco {
    private var appContext: Context? = null
    private var initialized = false

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    @JvmStatic
    fun initialize(params: MolocoInitParams, listener: MolocoInitializationListener?) {
        val ok = params.appKey.isNotBlank()
        if (ok) appContext = params.appContext
        initialized = ok
        AdScreen.post {
            listener?.onMolocoInitializationStatus(
                if (ok) MolocoInitStatus(Initialization.SUCCESS, "Initialized")
                else MolocoInitStatus(Initialization.FAILURE, "Invalid app key")
            )
        }
    }

    @JvmStatic
    fun createRewardedInterstitial(
        mediationInfo: MediationInfo?,
        adUnitId: String,
        watermarkString: String?,
        callback: (RewardedInterstitialAd?, MolocoAdError.AdCreateError?) -> Unit,
    ) {
        val context = appContext
        if (!initialized || context == null) {
            callback(null, MolocoAdError.AdCreateError.SDK_INIT_WAS_NOT_COMPLETED)
        } else {
            callback(RewardedInterstitialAd(context, adUnitId), null)
        }
    }
}

class RewardedInterstitialAd internal constructor(private val context: Context, private val adUnitId: String) : AdLoad {
    private var loadedAd: MolocoAd? = null
    private var destroyed = false

    override val isLoaded: Boolean get() = loadedAd != null

    override fun load(bidResponseJson: String, listener: AdLoad.Listener?) {
        AdScreen.post {
            if (destroyed) return@post
            if (bidResponseJson.isBlank()) {
                listener?.onAdLoadFailed(MolocoAdError("Moloco", adUnitId, MolocoAdError.ErrorType.AD_LOAD_FAILED, "No fill"))
            } else {
                loadedAd = MolocoAd("Moloco", null).also { listener?.onAdLoadSuccess(it) }
            }
        }
    }

    fun show(listener: RewardedInterstitialAdShowListener?) {
        val ad = loadedAd ?: return run {
            listener?.onAdShowFailed(MolocoAdError("Moloco", adUnitId, MolocoAdError.ErrorType.AD_SHOW_ERROR_NOT_LOADED, "Not loaded"))
        }
        loadedAd = null
        AdScreen.show(context, "Moloco rewarded ad, unit $adUnitId", onShown = {
            listener?.onAdShowSuccess(ad)
            listener?.onRewardedVideoStarted(ad)
            listener?.onRewardedVideoCompleted(ad)
            listener?.onUserRewarded(ad)
        }, onClosed = { listener?.onAdHidden(ad) })
    }

    fun destroy() {
        destroyed = true
        loadedAd = null
    }
}
