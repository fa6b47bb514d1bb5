package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

// Mintegral SDK interstitial adapter.
//
// Design Notes:
// - Mintegral interstitial ad lifecycle:
//   1. createAdHandler(context, placementId, adUnitId)
//   2. setInterstitialVideoListener(listener) -- set BEFORE loadFromBid()
//   3. loadFromBid(adm) -- async, results come via NewInterstitialListener callbacks
//      - onResourceLoadSuccess: ad is ready to show
//      - onResourceLoadFail: load failed
//   4. showFromBid(activity) -- displays the ad once isBidReady is true
//   5. Listener callbacks for lifecycle: onAdShow, onShowFail, onAdClicked, onAdClose
//
// - Bid-based loading: adm (bid token) is passed to the constructor
// - Placement ID and Ad Unit ID from server extras

/**
 * Mintegral implementation of CloudXInterstitialAdapter.
 *
 * Lifecycle:
 * 1. load() - Create the handler, set the listener, and call loadFromBid(adm)
 * 2. Listener callbacks:
 *    - onResourceLoadSuccess -> listener.onAdLoaded()
 *    - onResourceLoadFail -> listener.onAdError()
 *    - onAdShow -> listener.onAdDisplayed() and listener.onAdImpression()
 *    - onShowFail -> listener.onAdError()
 *    - onAdClicked -> listener.onAdClicked()
 *    - onAdClose -> listener.onAdHidden()
 *    - onVideoComplete, onEndcardShow, onLoadCampaignSuccess -> logged only
 *    - onAdCloseWithNIReward -> logged as a warning
 * 3. show() - Pass activity to the Mintegral handler
 * 4. isAdReady() - Check Mintegral bid-ready state
 * 5. destroy() - Detach listener from the handler, clear handler and listener
 */
internal class MintegralInterstitialAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,  // Bid token
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    private val createAdHandler: (Context, String, String) -> MBBidNewInterstitialHandler =
        { context, placementId, unitId ->
            MBBidNewInterstitialHandler(context.applicationContext, placementId, unitId)
        }
) : CloudXInterstitialAdapter() {

    // Null until a load passes every check. Each later load replaces it, a failed check keeps the
    // earlier one, and destroy() clears it.
    private var adHandler: MBBidNewInterstitialHandler? = null

    /**
     * Loads the interstitial ad.
     * Uses bid-based loading with the adm (bid token) passed to the constructor.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        // Checks run in this order. The first failure reports one error and returns before any
        // handler is created.
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Mintegral SDK not initialized"
                )
            )
            return
        }

        // Extract Mintegral configuration from server extras
        val placementId = getMintegralPlacementId(serverExtras)
        val adUnitId = getMintegralAdUnitId(serverExtras)

        // A missing key and an empty string are rejected the same way.
        if (placementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral placement ID is null or empty"
                )
            )
            return
        }

        if (adUnitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral ad unit ID is null or empty"
                )
            )
            return
        }

        // Only an empty token is rejected. A blank one is passed on to loadFromBid().
        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral bid token (adm) is empty"
                )
            )
            return
        }

        logger.d("Loading interstitial ad for Mintegral placement: $placementId, adUnit: $adUnitId")

        // Register adHandler synchronously before loadFromBid() starts async callbacks.
        val handler = createAdHandler(context, placementId, adUnitId).also { newHandler ->
            // Detach listener from existing handler before replacing
            adHandler?.setInterstitialVideoListener(null)
            // onResourceLoadSuccess reads creativeIdWithUnitId through adHandler, so adHandler
            // must point at this handler before any callback can fire.
            adHandler = newHandler
        }

        // Set listener BEFORE loadFromBid()
        handler.setInterstitialVideoListener(MintegralInterstitialListener(placementId))

        logger.d("Starting to load interstitial ad from bid for Mintegral placement: $placementId")

        // Request the ad from bid
        handler.loadFromBid(adm)
    }

    /**
     * Shows the loaded interstitial ad.
     * Shows ad using Mintegral SDK bid API.
     */
    override fun show(params: CloudXAdapterShowParams) {
        // Used only for logging here, so a null value is not rejected.
        val placementId = getMintegralPlacementId(serverExtras)
        logger.d("Attempting to show interstitial ad for Mintegral placement: $placementId")

        val handler = adHandler
        // Reached when show() comes before any successful load() or after destroy().
        if (handler == null) {
            logger.w("Interstitial ad handler is null")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Interstitial ad handler is null"
                )
            )
            return
        }

        // Check if ad is ready to show (Mintegral bid API check)
        if (!handler.isBidReady) {
            // Showing before the handler reports a ready bid gives ADAPTER_AD_NOT_READY, and
            // showFromBid() is never called.
            logger.w("Interstitial ad is not ready to show (isBidReady=false)")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Interstitial ad is not ready to show (isBidReady=false)"
                )
            )
            return
        }

        logger.d("Showing interstitial ad for Mintegral placement: $placementId")

        // Show ad using Mintegral SDK API
        handler.showFromBid(params.activity)
    }

    /**
     * Checks if the ad is ready to show.
     */
    override fun isAdReady(): Boolean {
        // False when there is no handler, as before load() or after destroy().
        return adHandler?.isBidReady ?: false
    }

    /**
     * Cleans up resources when the interstitial ad adapter is destroyed.
     */
    override fun destroy() {
        // Clearing the listener means callbacks and any later load() or show() errors reach no
        // one.
        val placementId = getMintegralPlacementId(serverExtras)
        logger.d("Destroying interstitial ad for Mintegral placement: $placementId")

        // Detach listener from handler before destroying
        adHandler?.setInterstitialVideoListener(null)

        // Clean up adHandler
        adHandler = null

        // Clear listener
        listener = null
    }

    /**
     * Listener implementation for Mintegral NewInterstitialListener.
     * Maps Mintegral SDK callbacks to CloudX SDK listener callbacks.
     */
    private inner class MintegralInterstitialListener(
        private val placementId: String
    ) : NewInterstitialListener {

        /**
         * Logged only. The ad counts as loaded only on onResourceLoadSuccess.
         */
        override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
            logger.d("Interstitial campaign loaded for Mintegral placement: $placementId")
        }

        /**
         * creativeId is null if adHandler was cleared before this callback. It is passed to the
         * extras as it is.
         */
        override fun onResourceLoadSuccess(ids: MBridgeIds?) {
            // Get creative ID for debugging/analytics
            val creativeId = adHandler?.creativeIdWithUnitId
            logger.d("Interstitial ad resources loaded for Mintegral placement: $placementId, creativeId: $creativeId")

            // Include creative ID in extras for debugging/analytics
            listener?.onAdLoaded(mintegralCreativeIdExtras(creativeId))
        }

        /**
         * errorMessage may be null, and toMintegralError() receives it unchanged.
         */
        override fun onResourceLoadFail(ids: MBridgeIds?, errorMessage: String?) {
            logger.e("Interstitial ad failed to load for Mintegral placement $placementId: $errorMessage")
            listener?.onAdError(toMintegralError(errorMessage))
        }

        /**
         * A single show reports both displayed and impression, in this order.
         */
        override fun onAdShow(ids: MBridgeIds?) {
            logger.d("Interstitial ad displayed for Mintegral placement: $placementId")

            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        /**
         * A null message becomes "[Mintegral] Ad display failed".
         */
        override fun onShowFail(ids: MBridgeIds?, errorMessage: String?) {
            logger.e("Interstitial ad failed to show for Mintegral placement $placementId: $errorMessage")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                    "[Mintegral] ${errorMessage ?: "Ad display failed"}"
                )
            )
        }

        override fun onAdClicked(ids: MBridgeIds?) {
            logger.d("Interstitial ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        /**
         * rewardInfo is ignored for interstitials.
         */
        override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
            logger.d("Interstitial ad closed for Mintegral placement: $placementId")
            listener?.onAdHidden()
        }

        override fun onVideoComplete(ids: MBridgeIds?) {
            logger.d("Interstitial video complete for Mintegral placement: $placementId")
        }

        override fun onAdCloseWithNIReward(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
            // Not expected for interstitial ads
            logger.w("Unexpected reward on interstitial ad (not supported): $rewardInfo")
        }

        override fun onEndcardShow(ids: MBridgeIds?) {
            // No CloudX callback for endcard show
            logger.d("Interstitial endcard displayed for Mintegral placement: $placementId")
        }
    }
}
