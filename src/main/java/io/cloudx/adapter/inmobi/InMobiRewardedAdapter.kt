/*
 * Adapts an InMobi interstitial to the CloudX rewarded-ad contract. load checks that the SDK is
 * initialized and that the server extras hold a positive placement id. It then builds the
 * interstitial through the factory, attaches the partner extras and loads it from the markup
 * bytes. The listener made for each load forwards load, display, impression, click and hide events
 * to the CloudX listener and decides when the reward is reported. show and isAdReady act on the
 * interstitial that load created, and destroy clears both the ad and the listener.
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
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

internal class InMobiRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String,
    private val rewardOnGrant: Boolean,
    private val createInterstitial: (context: Context, placementId: Long, listener: InterstitialAdEventListener) -> InMobiInterstitial = { c, p, l ->
        InMobiInterstitial(c, p, l)
    },
) : CloudXRewardedAdapter() {
    // Stays null until load gets past validation, and is set back to null by destroy.
    private var interstitialAd: InMobiInterstitial? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // This check comes first, so no interstitial is built and the extras are not read while
        // the SDK is uninitialized.
        if (!InMobiSdk.isSDKInitialized()) {
            logger.e("InMobi SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("InMobi SDK not initialized")
            )
            return
        }
        val placementId = serverExtras.getInMobiPlacementId()
        // Missing or non-numeric strings arrive here as null. Zero and negative values are also
        // rejected: for example "0" parses to 0L and fails this check.
        if (placementId == null || placementId <= 0L) {
            logger.e("InMobi placement ID is null or invalid")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("InMobi placement ID is null or invalid")
            )
            return
        }

        logger.d("Loading rewarded ad for InMobi placement: $placementId")

        // Set mute state if provided
        serverExtras.getInMobiIsMuted()?.let { isMuted ->
            InMobiSdk.setApplicationMuted(isMuted)
        }

        // Each load replaces the previous interstitial and builds a new listener, so the reward
        // flags start fresh for every load.
        interstitialAd = createInterstitial(
            context,
            placementId.toLong(),
            createAdListener(placementId.toLong())
        )

        interstitialAd!!.apply {
            setExtras(getInMobiExtras(sdkVersion))
            // The markup is sent as UTF-8 bytes. The result arrives later through
            // onAdLoadSucceeded or onAdLoadFailed, not from this call.
            load(adm.toByteArray(Charsets.UTF_8))
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Attempting to show rewarded ad for InMobi placement: $placementId")

        // A missing ad (load not called, validation failed, or destroyed) counts the same as not
        // ready and produces ADAPTER_AD_NOT_READY.
        if (interstitialAd?.isReady == true) {
            logger.d("Showing rewarded ad for InMobi placement: $placementId")
            interstitialAd?.show()
        } else {
            logger.w("Rewarded ad not ready to show for InMobi placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded or ready to play")
            )
        }
    }

    override fun isAdReady(): Boolean = interstitialAd?.isReady ?: false

    override fun destroy() {
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Destroying rewarded ad for InMobi placement: $placementId")
        interstitialAd = null
        // With the listener cleared, any InMobi callback that arrives later turns its listener?.
        // calls into no-ops.
        listener = null
    }

    private fun createAdListener(placementId: Long): InterstitialAdEventListener {
        return object : InterstitialAdEventListener() {
            /**
             * Records that InMobi unlocked rewards. onAdDismissed reads it to decide whether to
             * reward at close.
             */
            var hasGrantedReward = false
            /**
             * Makes sure onUserRewarded fires at most once per listener, even when both the unlock
             * and the dismissal call grantReward.
             */
            private val rewardForwarded = AtomicBoolean(false)

            private fun grantReward() {
                if (rewardForwarded.compareAndSet(false, true)) {
                    logger.d("Rewarded user with reward for InMobi placement: $placementId")
                    listener?.onUserRewarded(reward)
                }
            }

            /**
             * Only logged here. The CloudX error is reported from onAdLoadFailed.
             */
            override fun onAdFetchFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
                logger.e("Rewarded ad fetch failed for InMobi placement $placementId: ${status.message}")
            }

            override fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {
                logger.d("Rewarded ad fetch successful for InMobi placement: $placementId")
            }

            override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
                logger.d("Rewarded ad loaded successfully for InMobi placement: $placementId")
                // The creative id goes out as an extras bundle. A null or blank id sends null.
                listener?.onAdLoaded(inMobiCreativeIdExtras(info.creativeID))
            }

            override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
                logger.e("Rewarded ad failed to load for InMobi placement $placementId with error: ${status.message} (${status.statusCode})")
                listener?.onAdError(status.convertToCloudXError())
            }

            override fun onAdWillDisplay(ad: InMobiInterstitial) {
                logger.d("Rewarded ad will display for InMobi placement: $placementId")
            }

            override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
                logger.d("Rewarded ad displayed for InMobi placement: $placementId")
                listener?.onAdDisplayed()
            }

            override fun onAdDisplayFailed(ad: InMobiInterstitial) {
                logger.e("Rewarded ad failed to display for InMobi placement: $placementId")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("Rewarded ad failed to display")
                )
            }

            override fun onAdImpression(ad: InMobiInterstitial) {
                logger.d("Rewarded ad impression logged for InMobi placement: $placementId")
                listener?.onAdImpression()
            }

            override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: Map<Any, Any>?) {
                logger.d("Rewarded ad rewards unlocked for InMobi placement: $placementId, rewards: $rewards")
                hasGrantedReward = true

                // With rewardOnGrant the reward is sent as soon as it unlocks. Otherwise it waits
                // for dismissal.
                if (rewardOnGrant) grantReward()
            }

            override fun onAdClicked(ad: InMobiInterstitial, params: Map<Any, Any>?) {
                logger.d("Rewarded ad clicked for InMobi placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onUserLeftApplication(ad: InMobiInterstitial) {
                logger.d("Rewarded ad left application for InMobi placement: $placementId")
            }

            override fun onAdDismissed(ad: InMobiInterstitial) {
                logger.d("Rewarded ad dismissed for InMobi placement: $placementId")

                // Example: with rewardOnGrant false, unlock then dismiss grants once, here. With
                // rewardOnGrant true, the unlock grants and this second call fails the
                // compareAndSet. With no unlock, the reward is granted only if
                // shouldAlwaysRewardUser is set.
                if (hasGrantedReward || serverExtras.shouldAlwaysRewardUser()) {
                    grantReward()
                }

                // Called after the reward decision, so the reward is always reported before the
                // hide.
                listener?.onAdHidden()
            }
        }
    }
}
