/*
 * Wraps one Vungle interstitial ad behind the CloudX interstitial adapter API. load reads the
 * placement ID from serverExtras, builds a Vungle InterstitialAd and loads it with the adm markup.
 * show plays that ad only when canPlayAd reports it ready. Vungle SDK events come back through the
 * object built by createAdListener and are forwarded to the CloudX listener. destroy detaches both
 * listeners, after which no further events are forwarded.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle

import com.vungle.ads.AdConfig
import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.VungleError
import com.vungle.ads.VungleMediationLogger

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * adapterAdFormat is copied onto every Vungle ad this adapter builds, while diagnosticAdFormatName
 * only prefixes the diagnostic message in show; listener is a var so destroy can drop it.
 */
internal class VungleInterstitialAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    private val adapterAdFormat: String = DEFAULT_ADAPTER_AD_FORMAT,
    private val diagnosticAdFormatName: String = DEFAULT_DIAGNOSTIC_AD_FORMAT_NAME
) : CloudXInterstitialAdapter() {

    /**
     * Null until the first successful load and again after destroy; show and isAdReady read only
     * this reference.
     */
    private var interstitialAd: InterstitialAd? = null

    private companion object {
        internal const val DEFAULT_ADAPTER_AD_FORMAT = "CloudXInterstitialAdapter"
        internal const val DEFAULT_DIAGNOSTIC_AD_FORMAT_NAME = "Interstitial"
    }

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = getVunglePlacementId(serverExtras)

        // An empty or missing placement ID ends load with ADAPTER_INVALID_SERVER_EXTRAS, builds no
        // Vungle ad and leaves any earlier interstitialAd in place.
        if (placementId.isNullOrEmpty()) {
            logger.e("Vungle placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS
                    .toCloudXError(message = "Vungle placement ID is null or empty")
            )
            return
        }

        logger.d("Loading interstitial ad for Vungle placement: $placementId")

        // Each load builds a new instance and replaces the stored reference. The listener and
        // format are set before load(adm) so that no callback from this load is missed.
        // The earlier ad's callbacks must not reach the listener once this load replaces it.
        interstitialAd?.adListener = null
        interstitialAd = InterstitialAd(context, placementId, AdConfig()).apply {
            adListener = createAdListener(placementId)

            // The qualified this is needed because inside apply the plain name resolves to the
            // Vungle ad's own adapterAdFormat property.
            adapterAdFormat = this@VungleInterstitialAdapter.adapterAdFormat

            load(adm)
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = getVunglePlacementId(serverExtras)
        logger.d("Attempting to show interstitial ad for Vungle placement: $placementId")

        // With no playable instance there is nothing to play. The error goes to the listener and
        // to the Vungle diagnostic log, with adType null.
        if (interstitialAd?.canPlayAd() != true) {
            logger.w("Interstitial ad not ready to show for Vungle placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY
                    .toCloudXError(message = "Interstitial ad is not loaded or ready to play")
            )
            VungleMediationLogger.logError(
                adType = null,
                errorMessage = "$diagnosticAdFormatName ad instance is null or not playable: $placementId"
            )
            return
        }

        logger.d("Showing interstitial ad for Vungle placement: $placementId")
        // Reached only after canPlayAd returned true on this same reference, so it is non-null
        // here; play is given the application context rather than the constructor's context.
        interstitialAd!!.play(context.applicationContext)
    }

    override fun isAdReady(): Boolean {
        // False both when no ad has been loaded and after destroy, because a null reference
        // compares unequal to true.
        return interstitialAd?.canPlayAd() == true
    }

    override fun destroy() {
        val placementId = getVunglePlacementId(serverExtras)
        logger.d("Destroying interstitial ad for Vungle placement: $placementId")
        // Detaching the Vungle listener first means the dropped ad can no longer call into this
        // adapter, and the null listener turns any later forwarding into a no-op.
        interstitialAd?.adListener = null
        interstitialAd = null
        listener = null
    }

    /**
     * A new listener is made for each load and captures that load's placement ID for its log
     * lines; onAdStart and onAdLeftApplication only log.
     */
    private fun createAdListener(placementId: String) = object : InterstitialAdListener {

        override fun onAdLoaded(baseAd: BaseAd) {
            logger.d("Interstitial ad loaded successfully for Vungle placement: $placementId")
            listener?.onAdLoaded(vungleCreativeIdExtras(baseAd))
        }

        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            logger.e("Interstitial ad failed to load for Vungle placement $placementId with error: ${adError.errorMessage} (${adError.code})")
            listener?.onAdError(
                adError.convertToCloudXError(),
                assetDownloadFailureExtras(adError)
            )
        }

        override fun onAdStart(baseAd: BaseAd) {
            logger.d("Interstitial ad started for Vungle placement: $placementId")
        }

        override fun onAdImpression(baseAd: BaseAd) {
            logger.d("Interstitial ad impression logged for Vungle placement: $placementId")
            // A single Vungle impression event produces both CloudX calls, displayed first and
            // then impression.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            logger.e("Interstitial ad failed to play for Vungle placement $placementId with error: ${adError.errorMessage} (${adError.code})")
            listener?.onAdError(
                adError.convertToCloudXError(true),
                assetDownloadFailureExtras(adError)
            )
        }

        override fun onAdClicked(baseAd: BaseAd) {
            logger.d("Interstitial ad clicked for Vungle placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onAdLeftApplication(baseAd: BaseAd) {
            logger.d("Interstitial ad left application for Vungle placement: $placementId")
        }

        override fun onAdEnd(baseAd: BaseAd) {
            logger.d("Interstitial ad hidden for Vungle placement: $placementId")
            // Vungle's end event is the only source of onAdHidden.
            listener?.onAdHidden()
        }
    }
}
