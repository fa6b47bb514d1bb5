/*
 * Loads and shows a Mintegral rewarded ad from a bid token, and turns the Mintegral SDK callbacks
 * into CloudX rewarded listener events. load checks SDK state, the server extras and the token. It
 * then builds a handler through createAdHandler, attaches an inner listener and calls loadFromBid.
 * show plays the ad only if that handler reports isBidReady, so load must run first. The inner
 * listener reads the same adHandler and listener fields as the outer class, so destroy, which
 * clears both, silences later callbacks.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Handles Mintegral rewarded ads using the bid-based API.
 * BidResponse provides the bidtoken via adm; the ad is loaded with loadFromBid(token).
 */
internal class MintegralRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val createAdHandler: (Context, String, String) -> MBBidRewardVideoHandler = { ctx, placementId, unitId ->
        MBBidRewardVideoHandler(ctx.applicationContext, placementId, unitId)
    }
) : CloudXRewardedAdapter() {

    // Set only by a load call that passes every check. It is null before the first load and after
    // destroy, and show and isAdReady treat null as not ready.
    private var adHandler: MBBidRewardVideoHandler? = null

    // The checks run in a fixed order. The first failure reports one onAdError and returns, which
    // leaves any handler from an earlier load in place.
    override fun load(params: CloudXAdapterLoadParams) {
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Mintegral SDK not initialized")
            )
            return
        }

        val placementId = getMintegralPlacementId(serverExtras)
        val adUnitId = getMintegralAdUnitId(serverExtras)

        if (placementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral placement ID is null or empty")
            )
            return
        }

        if (adUnitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral ad unit ID is null or empty")
            )
            return
        }

        // adm is the bidtoken from BidResponse and must not be empty
        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral bid token (adm) is empty")
            )
            return
        }

        logger.d("Loading rewarded ad for Mintegral placement: $placementId, adUnit: $adUnitId")

        // A new handler is built on every valid load. The default createAdHandler builds it from
        // the application context rather than from the Context that was passed in.
        val handler = createAdHandler(context, placementId, adUnitId)
        // The old handler loses its listener before it is replaced, so callbacks from an earlier
        // load no longer reach this adapter's listener.
        adHandler?.setRewardVideoListener(null)
        adHandler = handler

        handler.setRewardVideoListener(MintegralRewardedVideoListener(placementId))
        logger.d("Starting to load rewarded ad from bid for Mintegral placement: $placementId")
        // Load ad from bid token
        handler.loadFromBid(adm)
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = getMintegralPlacementId(serverExtras)
        logger.d("Attempting to show rewarded ad for Mintegral placement: $placementId")

        val handler = adHandler
        if (handler == null) {
            logger.w("Rewarded ad handler is null")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad handler is null")
            )
            return
        }

        // Any load that passed the checks leaves a handler, so readiness is checked on its own.
        // When isBidReady is false, the call reports ADAPTER_AD_NOT_READY instead of calling
        // showFromBid.
        if (handler.isBidReady) {
            logger.d("Showing rewarded ad for Mintegral placement: $placementId")
            handler.showFromBid(params.activity)
        } else {
            logger.w("Rewarded ad is not ready to show (isBidReady=false)")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY
                    .toCloudXError("Rewarded ad is not ready to show (isBidReady=false)")
            )
        }
    }

    override fun isAdReady(): Boolean {
        // A null handler gives null, which does not equal true, so the result is false before load
        // or after destroy.
        return adHandler?.isBidReady == true
    }

    // After this runs, every callback is a no-op through the safe calls. A later load still builds
    // a handler, but it reports nothing because listener stays null.
    override fun destroy() {
        val placementId = getMintegralPlacementId(serverExtras)
        logger.d("Destroying rewarded ad for Mintegral placement: $placementId")

        adHandler?.setRewardVideoListener(null)
        adHandler = null
        listener = null
    }

    // An inner class, so each callback reads the adapter's current adHandler and listener fields
    // instead of copies taken at load time.
    private inner class MintegralRewardedVideoListener(
        private val placementId: String
    ) : RewardVideoListener {

        /**
         * Only logs. CloudX is told the ad loaded in onVideoLoadSuccess, not here.
         */
        override fun onLoadSuccess(ids: MBridgeIds?) {
            logger.d("Rewarded campaign loaded for Mintegral placement: $placementId")
        }

        override fun onVideoLoadSuccess(ids: MBridgeIds?) {
            // Get creativeId from adHandler
            val creativeIdWithUnitId = adHandler?.creativeIdWithUnitId
            logger.d("Rewarded video loaded for Mintegral placement: $placementId, creativeId: $creativeIdWithUnitId")
            // The creative ID comes from the current adHandler and is null after destroy. It is
            // wrapped by mintegralCreativeIdExtras into the loaded-event extras.
            listener?.onAdLoaded(mintegralCreativeIdExtras(creativeIdWithUnitId))
        }

        override fun onVideoLoadFail(ids: MBridgeIds?, errorMessage: String?) {
            logger.e("Rewarded video failed to load for Mintegral placement $placementId: $errorMessage")
            listener?.onAdError(toMintegralError(errorMessage))
        }

        /**
         * One Mintegral show event is reported as both displayed and an impression, in that order.
         */
        override fun onAdShow(ids: MBridgeIds?) {
            logger.d("Rewarded ad displayed for Mintegral placement: $placementId")
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        /**
         * A null SDK message falls back to the text "[Mintegral] Ad display failed".
         */
        override fun onShowFail(ids: MBridgeIds?, errorMessage: String?) {
            logger.e("Rewarded ad failed to show for Mintegral placement $placementId: $errorMessage")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("[Mintegral] ${errorMessage ?: "Ad display failed"}")
            )
        }

        override fun onVideoAdClicked(ids: MBridgeIds?) {
            logger.d("Rewarded ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
            // A null rewardInfo counts as an incomplete view.
            val isCompleteView = rewardInfo?.isCompleteView == true
            logger.d("Rewarded ad closed for Mintegral placement: $placementId, isCompleteView: $isCompleteView")

            // A view closed early, with isCompleteView false, still earns the reward when
            // shouldAlwaysRewardUser(serverExtras) returns true. The reward is always reported
            // before onAdHidden.
            if (isCompleteView || shouldAlwaysRewardUser(serverExtras)) {
                listener?.onUserRewarded(reward)
            }

            listener?.onAdHidden()
        }

        /**
         * Only logs. The reward decision waits for onAdClose.
         */
        override fun onVideoComplete(ids: MBridgeIds?) {
            logger.d("Rewarded video complete for Mintegral placement: $placementId")
        }

        override fun onEndcardShow(ids: MBridgeIds?) {
            logger.d("Rewarded endcard displayed for Mintegral placement: $placementId")
        }
    }
}
