/*
 * Wraps an InMobi interstitial so it can be driven through CloudX's interstitial adapter contract.
 * `load` validates SDK initialization and the placement ID from server extras, then builds an
 * interstitial through an injectable factory. That interstitial is given a listener that relays
 * InMobi callbacks to the CloudX listener, and it is loaded with the UTF-8 bytes of the bid
 * markup. `show` and `isAdReady` both depend on the `interstitialAd` that `load` stores, so
 * calling `show` before `load` reports an ad-not-ready error. `destroy` clears the ad and the
 * listener, so callbacks that arrive afterwards reach no one.
 */
package io.cloudx.adapter.inmobi

import android.content.Context
import android.os.Bundle

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

import kotlin.text.Charsets

/**
 * The `createInterstitial` parameter defaults to the `InMobiInterstitial` constructor, and a
 * caller can pass any other function with the same shape to build the ad object.
 */
class InMobiInterstitialAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String,
    private val createInterstitial: (
        context: Context,
        placementId: Long,
        listener: InterstitialAdEventListener
    ) -> InMobiInterstitial = ::InMobiInterstitial
) : CloudXInterstitialAdapter() {

    /**
     * This stays null until `load` passes both checks, and `destroy` sets it back to null.
     */
    private var interstitialAd: InMobiInterstitial? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // When the SDK is not initialized, `load` reports `ADAPTER_NOT_INITIALIZED` and returns
        // before any ad object is created.
        if (!InMobiSdk.isSDKInitialized()) {
            logger.e("InMobi SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("InMobi SDK not initialized")
            )
            return
        }

        // Extract InMobi placement ID
        val placementId = serverExtras.getInMobiPlacementId()
        // Null, zero and negative IDs are all rejected; for example, an ID of 0 yields
        // `ADAPTER_INVALID_SERVER_EXTRAS` and `load` stops here.
        if (placementId == null || placementId <= 0) {
            logger.e("InMobi placement ID is null or invalid")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("InMobi placement ID is null or invalid")
            )
            return
        }

        logger.d("Loading interstitial ad for InMobi placement: $placementId")

        // The mute setting is only changed when the extras carry a value; otherwise whatever the
        // SDK already has stays in place.
        serverExtras.getInMobiIsMuted()?.let {
            InMobiSdk.setApplicationMuted(it)
        }

        // Create InMobi interstitial ad
        interstitialAd = createInterstitial(context, placementId, createAdListener(placementId))

        // Set extras for mediation
        interstitialAd?.setExtras(getInMobiExtras(sdkVersion))

        // Load the ad with bidding data
        val adMarkupBytes = adm.toByteArray(Charsets.UTF_8)
        // This call only starts the request; the outcome arrives later through `onAdLoadSucceeded`
        // or `onAdLoadFailed` on the listener built above.
        interstitialAd?.load(adMarkupBytes)
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Attempting to show interstitial ad for InMobi placement: $placementId")

        // The safe call makes a missing ad count as not ready, so calling `show` before `load` or
        // after `destroy` reports `ADAPTER_AD_NOT_READY`.
        if (interstitialAd?.isReady == true) {
            logger.d("Showing interstitial ad for InMobi placement: $placementId")
            interstitialAd?.show()
        } else {
            logger.w("Interstitial ad not ready to show for InMobi placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial ad is not loaded or ready to play")
            )
        }
    }

    override fun isAdReady(): Boolean {
        // The elvis operator turns a null ad into false instead of null.
        return interstitialAd?.isReady ?: false
    }

    override fun destroy() {
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Destroying interstitial ad for InMobi placement: $placementId")
        // Clearing `listener` means any later InMobi callbacks hit `listener?.` and are dropped
        // silently.
        interstitialAd = null
        listener = null
    }

    /**
     * Create a listener for the InMobi Interstitial ad
     */
    private fun createAdListener(inMobiPlacementId: Long): InterstitialAdEventListener {
        // The listener captures the placement ID only for log messages, and it reads the adapter's
        // `listener` field each time a callback fires, so a `destroy` call takes effect even for
        // callbacks that are already in flight.
        return object : InterstitialAdEventListener() {
            override fun onAdFetchSuccessful(
                inMobiInterstitial: InMobiInterstitial,
                info: AdMetaInfo
            ) {
                logger.d("Interstitial ad fetch successful for InMobi placement: $inMobiPlacementId")
            }

            /**
             * A fetch failure is only logged; a CloudX error is raised only from `onAdLoadFailed`.
             */
            override fun onAdFetchFailed(
                inMobiInterstitial: InMobiInterstitial,
                status: InMobiAdRequestStatus
            ) {
                logger.e("Interstitial ad fetch failed for InMobi placement $inMobiPlacementId: ${status.message}")
            }

            override fun onAdLoadSucceeded(interstitialAd: InMobiInterstitial, info: AdMetaInfo) {
                logger.d("Interstitial ad loaded successfully for InMobi placement: $inMobiPlacementId")

                // The creative ID from InMobi's metadata is passed along as extras with the loaded
                // event.
                listener?.onAdLoaded(inMobiCreativeIdExtras(info.creativeID))
            }

            override fun onAdLoadFailed(interstitialAd: InMobiInterstitial, status: InMobiAdRequestStatus) {
                logger.e("Interstitial ad failed to load for InMobi placement $inMobiPlacementId with error: ${status.message} (${status.statusCode})")
                // The InMobi status is turned into a CloudX error by `convertToCloudXError`, and
                // its message and code are logged first.
                listener?.onAdError(status.convertToCloudXError())
            }

            override fun onAdWillDisplay(interstitialAd: InMobiInterstitial) {
                logger.d("Interstitial ad will display for InMobi placement: $inMobiPlacementId")
            }

            override fun onAdDisplayed(interstitialAd: InMobiInterstitial, info: AdMetaInfo) {
                logger.d("Interstitial ad displayed for InMobi placement: $inMobiPlacementId")


                listener?.onAdDisplayed()
            }

            override fun onAdDisplayFailed(interstitialAd: InMobiInterstitial) {
                logger.e("Interstitial ad failed to display for InMobi placement: $inMobiPlacementId")
                // A display failure is reported as `ADAPTER_DISPLAY_FAILED` through the same error
                // callback that load failures use.
                listener?.onAdError(CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("Interstitial ad failed to display"))
            }

            override fun onAdImpression(interstitialAd: InMobiInterstitial) {
                logger.d("Interstitial ad impression logged for InMobi placement: $inMobiPlacementId")

                listener?.onAdImpression()
            }

            override fun onAdClicked(
                interstitialAd: InMobiInterstitial,
                params: Map<Any, Any>?
            ) {
                logger.d("Interstitial ad clicked for InMobi placement: $inMobiPlacementId")

                listener?.onAdClicked()
            }

            override fun onUserLeftApplication(inMobiInterstitial: InMobiInterstitial) {
                logger.d("Interstitial ad, user left application for InMobi placement: $inMobiPlacementId")
            }

            /**
             * Rewards on an interstitial are logged as a warning and are not forwarded to the
             * CloudX listener.
             */
            override fun onRewardsUnlocked(
                interstitialAd: InMobiInterstitial,
                rewards: Map<Any, Any>?
            ) {
                // Note: Interstitial ads typically don't unlock rewards, but this is part of the interface
                logger.w("Unexpected reward on interstitial ad (not supported): $rewards")
            }

            override fun onAdDismissed(interstitialAd: InMobiInterstitial) {
                logger.d("Interstitial ad dismissed for InMobi placement: $inMobiPlacementId")


                // A dismissal by the user is reported to CloudX as `onAdHidden`, which is the last
                // callback relayed for a shown ad.
                listener?.onAdHidden()
            }
        }
    }
}
