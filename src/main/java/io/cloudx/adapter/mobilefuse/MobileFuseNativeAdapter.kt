/*
 * Loads a MobileFuse native ad, by bid token when markup is present or by a plain request
 * otherwise, and hands each loaded ad to the CloudX listener wrapped as a
 * MobileFuseCloudXNativeAd. Each load creates its own ad, listener and expiry flag, and the
 * listener closes over that flag so expiry marks only the wrapper from the same load. Wrappers
 * check identity against the adapter's current nativeAd field, so once a later load or destroy
 * replaces it they refuse view registration. destroy unregisters views and drops the listener.
 */
package io.cloudx.adapter.mobilefuse

import android.content.Context
import android.os.Bundle
import com.mobilefuse.sdk.AdError
import com.mobilefuse.sdk.MobileFuseNativeAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean

internal class MobileFuseNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String?,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {

    /**
     * The ad from the latest load; onAdLoaded and every wrapper's currency check read this field
     * at call time.
     */
    private var nativeAd: MobileFuseNativeAd? = null
    /**
     * Each load's wrapper reads its own flag, which only that load's ad sets.
     */
    private var expired = AtomicBoolean(false)

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = serverExtras.getMobileFusePlacementId()

        // An empty string fails like a missing one; nothing is created and the earlier ad and flag
        // stay in place.
        if (placementId.isNullOrEmpty()) {
            logger.e("MobileFuse placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("MobileFuse placement ID is null or empty"),
            )
            return
        }

        logger.d("Loading native ad for MobileFuse placement: $placementId")
        // A fresh expiry flag for the new load; the earlier ad's callbacks are detached, so neither
        // its expiry nor its events reach this load's listener.
        val loadExpired = AtomicBoolean(false)
        expired = loadExpired
        nativeAd?.setListener(null)

        val ad = MobileFuseNativeAd(context, placementId)
        nativeAd = ad
        ad.setListener(createListener(placementId, loadExpired))
        // A null, empty or whitespace-only markup string falls back to a non-bidding load.
        if (!adm.isNullOrBlank()) {
            ad.loadAdFromBiddingToken(adm)
        } else {
            ad.loadAd()
        }
    }

    override fun destroy() {
        val placementId = serverExtras.getMobileFusePlacementId()
        logger.d("Destroying native ad for MobileFuse placement: $placementId")
        nativeAd?.setListener(null)
        // Views are unregistered before the reference is dropped, since afterwards the ad can no
        // longer be reached from here.
        nativeAd?.unregisterViews()
        nativeAd = null
        listener = null
    }

    /**
     * The expired parameter shadows the field of the same name, so callbacks write the flag
     * captured at load time even after a later load has swapped the field.
     */
    private fun createListener(placementId: String?, expired: AtomicBoolean) = object : MobileFuseNativeAd.Listener {
        override fun onAdLoaded() {
            // The field is read rather than the created ad, so if destroy ran before the load
            // finished the field is null and an internal error is reported instead of a wrapper.
            val loadedAd = nativeAd ?: run {
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Native ad reference lost after load"),
                )
                return
            }
            logger.d("Native ad loaded for MobileFuse placement: $placementId")
            // Example: load A yields wrapper WA; a second load sets nativeAd to B, so WA's check
            // compares B with A and its prepareForInteraction returns false.
            val cloudxNativeAd = MobileFuseCloudXNativeAd(loadedAd, expired, logger) {
                nativeAd === loadedAd
            }
            listener?.onNativeAdLoaded(cloudxNativeAd)
        }

        override fun onAdNotFilled() {
            logger.d("Native ad not filled for MobileFuse placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("MobileFuse native not filled"),
            )
        }

        override fun onAdRendered() {
            logger.d("Native ad rendered for MobileFuse placement: $placementId")
            // Unlike the interstitial, rendering counts only as an impression; no display event is
            // sent.
            listener?.onAdImpression()
        }

        override fun onAdClicked() {
            logger.d("Native ad clicked for MobileFuse placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onAdExpired() {
            logger.d("Native ad expired for MobileFuse placement: $placementId")
            // The flag is set before the listener hears of expiry, so a wrapper queried from
            // onAdExpired already reports isExpired as true.
            expired.set(true)
            listener?.onAdExpired()
        }

        override fun onAdError(error: AdError) {
            logger.e("Native ad error for MobileFuse placement $placementId: ${error.name}")
            listener?.onAdError(
                error.toCloudXError(),
            )
        }
    }
}
