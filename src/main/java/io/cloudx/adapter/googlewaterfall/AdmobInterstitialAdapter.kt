/*
 * Serves an interstitial that a shared preloader has already loaded. Loading and readiness are
 * handed to FullscreenServeHelper, whose pollAd looks up the preloader by ad unit id. show takes
 * the ad from the helper, installs an InterstitialAdEventCallback and shows it in the caller's
 * activity. The adapter passes itself as the helper's emit target, so both helper events and AdMob
 * callbacks reach the CloudX listener through the FullscreenEmit overrides. After a dismissal or a
 * failed show, the spent ad is released. destroy also releases it, tears down the helper and drops
 * the listener.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class AdmobInterstitialAdapter(
    private val adm: String,
    private val serverExtras: Bundle,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    fallbackGraceMs: Long = 250L,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : CloudXInterstitialAdapter(),
    FullscreenEmit {

    /**
     * pollAd casts whatever the preloader returns. A missing preloader, or a polled ad of another
     * type, yields null.
     */
    private val helper = FullscreenServeHelper<InterstitialAd>(
        adm = adm,
        serverExtras = serverExtras,
        logger = logger,
        pollAd = { adUnitId ->
            PreloaderHolder.get()?.pollForShow(adUnitId) as? InterstitialAd
        },
        emit = this,
        fallbackGraceMs = fallbackGraceMs,
        dispatcher = dispatcher,
    )

    override fun load(params: CloudXAdapterLoadParams) = helper.load()

    override fun show(params: CloudXAdapterShowParams) {
        val ad = helper.pollForShow()
        // With no ad ready, the not-ready error goes straight to the listener, and no callback is
        // installed.
        if (ad == null) {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial not ready")
            )
            return
        }

        ad.adEventCallback = object : InterstitialAdEventCallback {
            override fun onAdShowedFullScreenContent() = onDisplayed()
            override fun onAdDismissedFullScreenContent() {
                onHidden()
                // cancelFallback=false means a dismissal does not cancel a fallback impression
                // already scheduled from onAdImpression.
                releaseSpentAd(cancelFallback = false)
            }

            override fun onAdFailedToShowFullScreenContent(error: FullScreenContentError) {
                onError(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        "show failed: ${error.message}"
                    )
                )
                releaseSpentAd(cancelFallback = false)
            }

            // AdMob's impression only schedules the helper's fallback, while onAdPaid hands the
            // paid value to the helper.
            override fun onAdImpression() = helper.scheduleFallbackImpression()
            override fun onAdClicked() = onClicked()
            override fun onAdPaid(adValue: AdValue) = helper.onImpressionPaid(adValue)
        }
        ad.show(params.activity)
    }

    override fun isAdReady(): Boolean = helper.isAdReady()

    private fun releaseSpentAd(cancelFallback: Boolean = true) {
        // Clear the event callback installed in show() before releasing the ad.
        helper.ad?.adEventCallback = null
        // The callback is cleared first, while helper.ad still holds the ad that show() wired.
        helper.releaseSpentAd(cancelFallback)
    }

    override fun destroy() {
        // Tear-down path: default cancelFallback=true.
        releaseSpentAd()
        helper.destroy()
        // Clearing the listener last lets the release above still run, and any later events then
        // reach no one.
        listener = null
    }

    override fun onLoaded() {
        listener?.onAdLoaded(Bundle.EMPTY)
    }

    override fun onDisplayed() {
        listener?.onAdDisplayed()
    }

    override fun onImpression(extras: Bundle) {
        listener?.onAdImpression(extras)
    }

    override fun onClicked() {
        listener?.onAdClicked()
    }

    override fun onHidden() {
        listener?.onAdHidden()
    }

    override fun onError(error: CloudXError) {
        listener?.onAdError(error)
    }

    @VisibleForTesting
    internal fun setAdForTest(value: InterstitialAd) {
        helper.setAdForTest(value)
    }
}
