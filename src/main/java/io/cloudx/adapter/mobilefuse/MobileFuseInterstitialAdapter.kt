/*
 * Loads and shows a MobileFuse interstitial from a bid markup string and relays MobileFuse
 * lifecycle events to a CloudX listener. load must run first: it reads the placement ID from the
 * server extras, builds a fresh ad, attaches a listener made by createListener and starts the
 * bidding-token load. show and isAdReady then consult the SDK's loaded state. destroy drops both
 * the ad and the listener, after which every relayed event is skipped through the null-safe calls.
 */
package io.cloudx.adapter.mobilefuse

import android.content.Context
import android.os.Bundle
import com.mobilefuse.sdk.AdError
import com.mobilefuse.sdk.MobileFuseInterstitialAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

internal class MobileFuseInterstitialAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXInterstitialAdapter() {

    /**
     * Replaced on every load and cleared by destroy; show and isAdReady look only at the latest
     * one.
     */
    private var interstitialAd: MobileFuseInterstitialAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = serverExtras.getMobileFusePlacementId()

        // An empty string fails like a missing one; no ad object is created and any earlier ad
        // stays in place.
        if (placementId.isNullOrEmpty()) {
            logger.e("MobileFuse placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("MobileFuse placement ID is null or empty"),
            )
            return
        }

        logger.d("Loading interstitial ad for MobileFuse placement: $placementId")

        // The earlier ad's callbacks must not reach the listener once this load replaces it.
        interstitialAd?.setListener(null)
        val ad = MobileFuseInterstitialAd(context, placementId)
        interstitialAd = ad
        ad.setListener(createListener(placementId))
        // adm is a non-null String here, so this adapter always loads from the bid token and has
        // no plain loadAd path.
        ad.loadAdFromBiddingToken(adm)
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getMobileFusePlacementId()

        // A null ad (never loaded, or destroyed) and an ad still loading both land in the
        // not-ready branch.
        if (interstitialAd?._isLoaded() == true) {
            logger.d("Showing interstitial ad for MobileFuse placement: $placementId")
            interstitialAd?.showAd()
        } else {
            logger.w("Interstitial ad not ready to show for MobileFuse placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial ad is not loaded"),
            )
        }
    }

    override fun isAdReady(): Boolean {
        return interstitialAd?._isLoaded() == true
    }

    override fun destroy() {
        val placementId = serverExtras.getMobileFusePlacementId()
        logger.d("Destroying interstitial ad for MobileFuse placement: $placementId")
        interstitialAd?.setListener(null)
        interstitialAd = null
        // With the listener nulled, any callback that still fires after destroy reaches nobody.
        listener = null
    }

    /**
     * Each callback captures the placement ID only for logging; events go to whatever listener
     * field is current when they fire, not the one present at load time.
     */
    private fun createListener(placementId: String?) = object : MobileFuseInterstitialAd.Listener {
        override fun onAdLoaded() {
            logger.d("Interstitial loaded for MobileFuse placement: $placementId")
            listener?.onAdLoaded()
        }

        override fun onAdNotFilled() {
            logger.d("Interstitial not filled for MobileFuse placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("MobileFuse interstitial not filled"),
            )
        }

        // A single render signal is reported as both display and impression, in that order.
        override fun onAdRendered() {
            logger.d("Interstitial rendered for MobileFuse placement: $placementId")
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdClicked() {
            logger.d("Interstitial clicked for MobileFuse placement: $placementId")
            listener?.onAdClicked()
        }

        // Expiry is only logged; readiness is still decided solely by the SDK's loaded flag.
        override fun onAdExpired() {
            logger.d("Interstitial expired for MobileFuse placement: $placementId")
        }

        override fun onAdClosed() {
            logger.d("Interstitial closed for MobileFuse placement: $placementId")
            listener?.onAdHidden()
        }

        override fun onAdError(error: AdError) {
            logger.e("Interstitial error for MobileFuse placement $placementId: ${error.name}")
            listener?.onAdError(
                error.toCloudXError(),
            )
        }
    }
}
