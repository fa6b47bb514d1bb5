/*
 * Adapts a MobileFuse rewarded ad to the CloudX rewarded adapter contract. load reads the
 * placement id from the server extras, builds a new ad, attaches a listener that turns each
 * MobileFuse callback into a CloudX listener call, and starts a load from the adm bidding token.
 * show and isAdReady act only on the ad the last accepted load stored, and destroy detaches that
 * ad and drops the listener. The earn and close callbacks share two flags, reset on each load, so
 * the CloudX reward is forwarded at most once per load.
 */
package io.cloudx.adapter.mobilefuse

import android.content.Context
import android.os.Bundle
import com.mobilefuse.sdk.AdError
import com.mobilefuse.sdk.MobileFuseRewardedAd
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
 * listener is a nullable var so that destroy can cut off all later forwarding.
 */
internal class MobileFuseRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val rewardOnGrant: Boolean,
) : CloudXRewardedAdapter() {

    /**
     * Replaced by each load that passes the placement check and cleared by destroy; while it is
     * null, show reports not ready.
     */
    private var rewardedAd: MobileFuseRewardedAd? = null

    // Tracks whether onUserEarnedReward has fired; checked in onAdClosed to determine reward state.
    private var hasGrantedReward = false

    // Ensures onUserRewarded is forwarded at most once per load.
    private val rewardForwarded = AtomicBoolean(false)

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = serverExtras.getMobileFusePlacementId()
        // The check runs before the reset, so a bad placement leaves the earlier ad and reward
        // flags untouched and reports ADAPTER_INVALID_SERVER_EXTRAS instead of loading.
        if (placementId.isNullOrEmpty()) {
            logger.e("MobileFuse placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "MobileFuse placement ID is null or empty",
                )
            )
            return
        }

        // Reset per-load reward state.
        hasGrantedReward = false
        rewardForwarded.set(false)

        logger.d("Loading rewarded ad for MobileFuse placement: $placementId")

        // The earlier ad's callbacks must not reach the listener once this load replaces it.
        rewardedAd?.setListener(null)
        // The new ad is stored before its listener is set and its load starts, so isAdReady asks
        // the new, not yet loaded ad from this point on.
        MobileFuseRewardedAd(context, placementId).also { ad ->
            rewardedAd = ad
            ad.setListener(
                object : MobileFuseRewardedAd.Listener {
                    override fun onAdLoaded() {
                        logger.d("Rewarded loaded for MobileFuse placement: $placementId")
                        listener?.onAdLoaded()
                    }

                    override fun onAdNotFilled() {
                        logger.d("Rewarded not filled for MobileFuse placement: $placementId")
                        listener?.onAdError(
                            CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError(
                                "MobileFuse rewarded not filled",
                            )
                        )
                    }

                    override fun onAdRendered() {
                        // Rendering is reported as both display and impression.
                        logger.d("Rewarded rendered for MobileFuse placement: $placementId")
                        listener?.onAdDisplayed()
                        listener?.onAdImpression()
                    }

                    override fun onAdError(error: AdError) {
                        logger.e("Rewarded error for MobileFuse placement $placementId: ${error.name}")
                        // Mapped through the MobileFuseUtils helper, so AD_LOAD_ERROR becomes
                        // ADAPTER_INVALID_LOAD_STATE and unlisted values become
                        // ADAPTER_INTERNAL_ERROR.
                        listener?.onAdError(error.toCloudXError())
                    }

                    override fun onAdClicked() {
                        logger.d("Rewarded clicked for MobileFuse placement: $placementId")
                        listener?.onAdClicked()
                    }

                    // Expiry is only logged, and no listener method is called.
                    override fun onAdExpired() {
                        logger.d("Rewarded expired for MobileFuse placement: $placementId")
                    }

                    override fun onAdClosed() {
                        logger.d("Rewarded closed for MobileFuse placement: $placementId")
                        // Here is how the close case resolves. If rewardOnGrant is false and the
                        // user earned the reward, the reward is forwarded here before onAdHidden.
                        // If rewardOnGrant is true, the reward was already sent at earn time and
                        // compareAndSet blocks a second call. If the user did not earn it and
                        // shouldAlwaysRewardUser is false, only onAdHidden fires.
                        if (hasGrantedReward || serverExtras.shouldAlwaysRewardUser()) {
                            grantReward()
                        }
                        listener?.onAdHidden()
                    }

                    override fun onUserEarnedReward() {
                        logger.d("Rewarded user earned reward for MobileFuse placement: $placementId")
                        // The flag is set even when rewardOnGrant is true, so onAdClosed still
                        // sees that the user earned the reward.
                        hasGrantedReward = true
                        if (rewardOnGrant) {
                            grantReward()
                        }
                    }

                    private fun grantReward() {
                        // compareAndSet changes false to true only once per load, which makes the
                        // earn path and the close path exclusive.
                        if (rewardForwarded.compareAndSet(false, true)) {
                            logger.d("Rewarded user with reward for MobileFuse placement: $placementId")
                            listener?.onUserRewarded(reward)
                        }
                    }
                }
            )
            ad.loadAdFromBiddingToken(adm)
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getMobileFusePlacementId()
        val ad = rewardedAd
        // A missing ad and an ad that is still loading both give ADAPTER_AD_NOT_READY, and showAd
        // is never called for them.
        if (ad == null || !ad._isLoaded()) {
            logger.w("Rewarded ad not ready to show for MobileFuse placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Rewarded ad is not loaded",
                )
            )
            return
        }
        logger.d("Showing rewarded ad for MobileFuse placement: $placementId")
        ad.showAd()
    }

    override fun isAdReady(): Boolean = rewardedAd?._isLoaded() == true

    override fun destroy() {
        val placementId = serverExtras.getMobileFusePlacementId()
        logger.d("Destroying rewarded ad for MobileFuse placement: $placementId")
        // The ad's listener is detached before the reference is dropped, so late callbacks from
        // this ad cannot reach the CloudX listener.
        rewardedAd?.setListener(null)
        rewardedAd = null
        listener = null
    }
}
