package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle

import com.vungle.ads.BaseAd
import com.vungle.ads.NativeAd
import com.vungle.ads.NativeAdListener
import com.vungle.ads.VungleError
import com.vungle.ads.VungleMediationLogger
import com.vungle.ads.internal.ui.view.MediaView

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError

internal class VungleNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    @Volatile private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger
) : CloudXNativeAdAdapter(), NativeAdListener {

    // Current load; [VungleCloudXNativeAd] compares against it to check that
    // this adapter still owns the ad.
    @Volatile private var nativeAd: NativeAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = getVunglePlacementId(serverExtras)
        if (placementId.isNullOrEmpty()) {
            logger.e("Vungle placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS
                    .toCloudXError(message = "Vungle placement ID is null or empty")
            )
            return
        }

        logger.d("Loading native ad for Vungle placement: $placementId")

        // The listener is attached before load(adm) so that the load result reaches this adapter.
        // The earlier ad's callbacks must not reach this adapter once this load replaces it.
        nativeAd?.adListener = null
        nativeAd = NativeAd(context, placementId).apply {
            adListener = this@VungleNativeAdapter
            load(adm)
        }
    }

    override fun destroy() {
        val placementId = getVunglePlacementId(serverExtras)
        logger.d("Destroying native ad for Vungle placement: $placementId")
        // The listener is detached first so that no callback arrives while the view is
        // unregistered.
        nativeAd?.apply {
            adListener = null
            unregisterView()
        }
        nativeAd = null
        listener = null
    }

    override fun onAdLoaded(baseAd: BaseAd) {
        // If the reference is missing or belongs to another ad, treat as no-fill
        // and tag the diagnostic log.
        val ad = nativeAd
        // Identity, not equality: a callback from an ad replaced by a newer load must not be
        // delivered as this load.
        if (ad == null || ad !== baseAd) {
            logger.w("Vungle onAdLoaded fired but native ad reference lost — treating as no fill")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NO_FILL
                    .toCloudXError("Vungle onAdLoaded fired without a matching native ad reference")
            )
            VungleMediationLogger.logError(baseAd, "nativeAdObjectMismatch")
            return
        }

        val placementId = baseAd.placementId
        logger.d("Vungle native ad loaded for placement: $placementId")

        // Create fresh MediaView instance for this ad
        val mediaView = MediaView(context)

        // Check method to verify if this adapter still owns the current load
        val checkLoadOwnership = { nativeAd === ad }

        val cloudXNativeAd = VungleCloudXNativeAd(
            nativeAd = ad,
            mediaView = mediaView,
            logger = logger,
            checkLoadOwnership = checkLoadOwnership
        )

        // Pass the creative ID extras along with the loaded ad.
        listener?.onNativeAdLoaded(cloudXNativeAd, vungleCreativeIdExtras(baseAd))
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        logger.e("Vungle native ad failed to load for ${baseAd.placementId}: ${adError.errorMessage} (${adError.code})")
        listener?.onAdError(
            adError.convertToCloudXError(),
            assetDownloadFailureExtras(adError)
        )
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        logger.e("Vungle native ad failed to play for ${baseAd.placementId}: ${adError.errorMessage} (${adError.code})")
        listener?.onAdError(
            adError.convertToCloudXError(true),
            assetDownloadFailureExtras(adError)
        )
    }

    override fun onAdImpression(baseAd: BaseAd) {
        logger.d("Vungle native ad impression for ${baseAd.placementId}")
        // Unlike the interstitial, a native impression does not also report displayed.
        listener?.onAdImpression()
    }

    override fun onAdClicked(baseAd: BaseAd) {
        logger.d("Vungle native ad clicked for ${baseAd.placementId}")
        listener?.onAdClicked()
    }

    override fun onAdStart(baseAd: BaseAd) {
        logger.d("Vungle native ad start for ${baseAd.placementId}")
    }

    override fun onAdEnd(baseAd: BaseAd) {
        logger.d("Vungle native ad end for ${baseAd.placementId}")
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {
        logger.d("Vungle native ad left application for ${baseAd.placementId}")
    }
}
