package io.cloudx.adapter.moloco

import android.content.Context
import android.os.Bundle
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("unused")
class MolocoRewardedAdapter internal constructor(
    private val context: Context,

    private val adUnitId: String,

    private val serverExtras: Bundle,

    // Bid payload (adm) passed to Moloco's load.
    private val adm: String,

    // Reward forwarded into onUserRewarded.
    private val reward: CloudXReward,

    @Volatile
    private var listener: CloudXRewardedAdapterListener?,

    private val logger: CloudXLogger,

    // Reward-on-grant: fire onUserRewarded on the grant callback rather than on hide (onAdHidden).
    private val rewardOnGrant: Boolean,
) : CloudXRewardedAdapter() {

    /**
     * Set together with showListener inside the create callback and cleared in destroy(); show()
     * needs both to be non-null.
     */
    private var rewardedAd: RewardedInterstitialAd? = null
    /**
     * The same instance is passed to load(), so its reward guards belong to the ad it loaded.
     */
    private var showListener: RewardedAdListener? = null

    @Volatile
    private var isDestroyed = false

    /**
     * Every failure here goes to the listener through onAdError and returns; nothing is thrown.
     */
    override fun load(params: CloudXAdapterLoadParams) {

        // Check if Moloco is initialized
        if (!Moloco.isInitialized()) {
            logger.e("Moloco SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Moloco SDK not initialized")
            )
            return
        }

        // Without a placement ID no ad is created, so show() would later report
        // ADAPTER_AD_NOT_READY.
        val placementId = serverExtras.getMolocoPlacementId()
        if (placementId.isNullOrEmpty()) {
            logger.e("Moloco placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Moloco placement ID is null or empty")
            )
            return
        }

        logger.d("Loading rewarded ad for Moloco placement: $placementId")

        // Create a rewarded ad using the Moloco SDK
        Moloco.createRewardedInterstitial(molocoMediationInfo, placementId, null) { createdRewardedAd, moloAdCreateError ->
            // An ad created after destroy() is destroyed at once rather than kept by nothing.
            if (isDestroyed) {
                createdRewardedAd?.destroy()
                return@createRewardedInterstitial
            }
            if (createdRewardedAd == null) {
                // The callback can give neither an ad nor an error; the fallback error still tells
                // the listener the load failed.
                val rewardedError = moloAdCreateError?.toCloudXError()
                    ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Moloco failed to create rewarded")

                logger.e("Rewarded ad create failed for Moloco placement $placementId: ${rewardedError.message}")
                listener?.onAdError(rewardedError)
                return@createRewardedInterstitial
            }

            // Store the created ad
            rewardedAd = createdRewardedAd

            // Create and set up the ad listener (RewardedAdListener implements both
            // AdLoad.Listener and RewardedInterstitialAdShowListener)
            val adLoadListener = RewardedAdListener(placementId).also {
                // Each create makes a new listener, so hasGrantedReward and rewardForwarded start
                // fresh for each ad.
                showListener = it
            }

            // Load the ad with the bid payload
            createdRewardedAd.load(adm, adLoadListener)
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getMolocoPlacementId()
        logger.d("Attempting to show rewarded ad for Moloco placement: $placementId")
        // Fields are copied to locals so the readiness check and the show call use the same ad and
        // listener.
        val ad = rewardedAd
        val listener = showListener
        if (ad?.isLoaded == true && listener != null) {
            logger.d("Showing rewarded ad for Moloco placement: $placementId")

            // Show the ad
            ad.show(listener)
        } else {
            logger.w("Rewarded ad not ready to show for Moloco placement: $placementId")
            // `this.` is needed here because the local `listener` shadows the adapter's field.
            this.listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded or ready to play")
            )
        }
    }

    /**
     * Readiness comes from Moloco's isLoaded, so an ad that was created but not yet loaded reports
     * false.
     */
    override fun isAdReady(): Boolean {
        return rewardedAd?.isLoaded == true
    }

    override fun destroy() {
        val placementId = serverExtras.getMolocoPlacementId()
        logger.d("Destroying rewarded ad for Moloco placement: $placementId")
        isDestroyed = true
        rewardedAd?.destroy()
        // With listener also set to null, any late Moloco callbacks after destroy() forward
        // nothing.
        rewardedAd = null
        showListener = null
        listener = null
    }

    private inner class RewardedAdListener(
        private val placementId: String,
    ) : AdLoad.Listener, RewardedInterstitialAdShowListener {

        /**
         * Set only by the grant callback and read in onAdHidden for the default, reward-on-hide
         * path.
         */
        private var hasGrantedReward: Boolean = false

        // Fire-once guard: ensures onUserRewarded fires at most once per ad.
        private val rewardForwarded = AtomicBoolean(false)

        override fun onAdLoadSuccess(molocoAd: MolocoAd) {
            logger.d("Rewarded ad loaded for Moloco placement: $placementId")
            this@MolocoRewardedAdapter.listener?.onAdLoaded()
        }

        override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
            logger.e("Rewarded ad load failed for Moloco placement $placementId: ${molocoAdError.description}")
            this@MolocoRewardedAdapter.listener?.onAdError(molocoAdError.toCloudXError())
        }

        override fun onAdShowSuccess(molocoAd: MolocoAd) {
            logger.d("Rewarded ad displayed for Moloco placement: $placementId")
            this@MolocoRewardedAdapter.listener?.onAdDisplayed()
            // A successful show fires both displayed and impression, in that order.
            this@MolocoRewardedAdapter.listener?.onAdImpression()
        }

        override fun onAdShowFailed(molocoAdError: MolocoAdError) {
            logger.e("Rewarded ad show failed for Moloco placement $placementId: ${molocoAdError.description}")
            // isAdPresentError = true makes AD_SHOW_ERROR_NOT_LOADED map to ADAPTER_AD_NOT_READY
            // rather than a load-state error.
            this@MolocoRewardedAdapter.listener?.onAdError(molocoAdError.toCloudXError(isAdPresentError = true))
        }

        override fun onAdClicked(molocoAd: MolocoAd) {
            logger.d("Rewarded ad clicked for Moloco placement: $placementId")
            this@MolocoRewardedAdapter.listener?.onAdClicked()
        }

        // TODO: Since the deprecated "onRewardedVideoStarted" ad metric callback is still implemented by Moloco's SDK, keeping it here.
        //  Remove it when Moloco removes it.
        @Deprecated("Mirror of partner SDK's deprecated callback; keep until partner removes it.")
        override fun onRewardedVideoStarted(molocoAd: MolocoAd) {
            logger.d("Rewarded video started for Moloco placement: $placementId")
        }

        // TODO: Since the deprecated "onRewardedVideoCompleted" ad metric callback is still implemented by Moloco's SDK, keeping it here.
        //  Remove it when Moloco removes it.
        @Deprecated("Mirror of partner SDK's deprecated callback; keep until partner removes it.")
        override fun onRewardedVideoCompleted(molocoAd: MolocoAd) {
            logger.d("Rewarded video completed for Moloco placement: $placementId")
        }

        override fun onUserRewarded(molocoAd: MolocoAd) {
            logger.d("Rewarded video granted reward for Moloco placement: $placementId")
            hasGrantedReward = true

            // Default: defer forwarding until the ad is dismissed via onAdHidden, which grants
            // through the once-guarded grantReward().
            if (!rewardOnGrant) return

            // Reward-on-grant: fire onUserRewarded here, on the grant callback.
            grantReward()
        }

        // Called when the rewarded ad is dismissed
        override fun onAdHidden(molocoAd: MolocoAd) {
            // Forward the reward at dismissal if it was granted or the server extras
            // require always rewarding the user.
            if (hasGrantedReward || serverExtras.shouldAlwaysRewardUser()) {
                // The reward is forwarded before onAdHidden, so the listener sees it first. With
                // reward-on-grant it was already sent, and this call forwards nothing.
                grantReward()
            }
            logger.d("Rewarded ad hidden for Moloco placement: $placementId")
            this@MolocoRewardedAdapter.listener?.onAdHidden()
        }

        // Forward the reward via onUserRewarded exactly once per ad, shared by the grant
        // callback (reward-on-grant, onUserRewarded) and the dismissal (default, onAdHidden).
        // rewardForwarded (CAS) keeps it at most once.
        private fun grantReward() {
            if (rewardForwarded.compareAndSet(false, true)) {
                logger.d("Rewarded user with reward for Moloco placement: $placementId")
                this@MolocoRewardedAdapter.listener?.onUserRewarded(reward)
            }
        }
    }
}
