/*
 * Loads and shows one Meta rewarded video at a time and turns Audience Network callbacks into
 * CloudX listener events. load destroys any earlier ad, resets the per-ad flags and starts a bid
 * load whose listener reports load, error, click, impression, reward and hide. Three atomic flags
 * make hide and reward fire at most once per load, whether the close or the Activity-destroyed
 * callback arrives first. destroy drops the ad and the listener, so later callbacks go nowhere.
 */
package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdExtendedListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

/**
 * EntryPoint for CloudX SDK to communicate with the Adapters
 */
class MetaRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val rewardOnGrant: Boolean,
) : CloudXRewardedAdapter() {

    /**
     * Current ad; replaced on each load and cleared by destroy.
     */
    private var ad: RewardedVideoAd? = null
    /**
     * Guards onAdHidden so that closing and Activity destruction together yield a single hide.
     */
    private val onAdHiddenCalled = AtomicBoolean(false)
    /**
     * True once the video was watched to the end; checked when the ad closes.
     */
    private val hasGrantedReward = AtomicBoolean(false)
    /**
     * Guards onUserRewarded so the reward is forwarded at most once per load.
     */
    private val rewardForwarded = AtomicBoolean(false)

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = getMetaPlacementId(serverExtras)
        // A missing placement fails the load at once without touching the current ad.
        if (placementId.isNullOrEmpty()) {
            logger.e("Meta placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Meta placement ID is null or empty")
            )
            return
        }

        logger.d("Loading rewarded ad for Meta placement: $placementId")
        // The previous ad is destroyed, so its callbacks no longer reach the listener, and the
        // per-ad flags start afresh.
        ad?.destroy()
        onAdHiddenCalled.set(false)
        hasGrantedReward.set(false)
        rewardForwarded.set(false)
        val currentAd = RewardedVideoAd(context, placementId).also { ad = it }
        // Loads unless the new instance already reports a valid loaded ad, in which case success
        // is reported straight away.
        if (!currentAd.isAdLoaded || currentAd.isAdInvalidated) {
            currentAd.loadAd(
                currentAd.buildLoadAdConfig()
                    .withAdListener(createRewardedAdListener(placementId))
                    .withBid(adm)
                    .build()
            )
        } else {
            logger.d("Rewarded ad already loaded for Meta placement: $placementId")
            listener?.onAdLoaded()
            return
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = getMetaPlacementId(serverExtras)
        logger.d("Attempting to show rewarded ad for Meta placement: $placementId")

        val currentAd = ad
        // Three outcomes are possible. A loaded, valid ad is shown; a loaded but invalidated ad
        // reports ADAPTER_AD_EXPIRED; with no loaded ad, ADAPTER_AD_NOT_READY is reported.
        if (currentAd != null && currentAd.isAdLoaded) {
            if (!currentAd.isAdInvalidated) {
                logger.d("Showing rewarded ad for Meta placement: $placementId")
                currentAd.show()
            } else {
                logger.w("Rewarded ad invalidated for Meta placement: $placementId")
                listener?.onAdError(CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("Rewarded ad is invalidated"))
            }
        } else {
            logger.w("Rewarded ad not ready to show for Meta placement: $placementId")
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded"))
        }
    }

    override fun isAdReady(): Boolean = ad?.let { it.isAdLoaded && !it.isAdInvalidated } ?: false

    override fun destroy() {
        val placementId = getMetaPlacementId(serverExtras)
        logger.d("Destroying rewarded ad for Meta placement: $placementId")
        ad?.destroy()
        ad = null
        // Clearing the listener makes any later Meta callback a no-op for the SDK.
        listener = null
    }

    private fun createRewardedAdListener(placementId: String) =
        object : RewardedVideoAdExtendedListener {
            override fun onAdLoaded(ad: Ad?) {
                logger.d("Rewarded ad loaded successfully for Meta placement: $placementId")
                listener?.onAdLoaded()
            }

            override fun onError(ad: Ad?, adError: AdError?) {
                logger.e("Rewarded ad error for Meta placement $placementId with error: ${adError?.errorMessage} (${adError?.errorCode})")
                listener?.onAdError(adError.toCloudXError())
            }

            override fun onAdClicked(ad: Ad?) {
                logger.d("Rewarded ad clicked for Meta placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onRewardedVideoClosed() {
                logger.d("Rewarded ad closed for Meta placement: $placementId")
                if (onAdHiddenCalled.compareAndSet(false, true)) {
                    // Rewards on close if the video completed or the server extras require a
                    // reward regardless. rewardForwarded stops a second reward when one was
                    // already sent on completion. For example, with rewardOnGrant true, completion
                    // rewards and close skips; with rewardOnGrant false, close does the rewarding.
                    if (hasGrantedReward.get() || shouldAlwaysRewardUser(serverExtras)) {
                        grantReward()
                    }
                    listener?.onAdHidden()
                }
            }

            override fun onRewardedVideoCompleted() {
                logger.d("Rewarded ad completed for Meta placement: $placementId")
                hasGrantedReward.set(true)
                // With rewardOnGrant false, the reward waits for the close callback.
                if (rewardOnGrant) grantReward()
            }

            override fun onLoggingImpression(ad: Ad?) {
                logger.d("Rewarded ad impression logged for Meta placement: $placementId")
                // Both the displayed and impression events come from Meta's impression log.
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onRewardedVideoActivityDestroyed() {
                logger.d("Rewarded ad Activity destroyed for Meta placement: $placementId")
                // This path only hides the ad and grants no reward.
                if (onAdHiddenCalled.compareAndSet(false, true)) {
                    listener?.onAdHidden()
                }
            }

            private fun grantReward() {
                if (rewardForwarded.compareAndSet(false, true)) {
                    logger.d("Rewarded user with reward for Meta placement: $placementId")
                    listener?.onUserRewarded(reward)
                }
            }
        }
}
