/*
 * Loads a Pangle bidding native ad from the bid response and hands it to the listener as a
 * PangleCloudXNativeAd. Each load stores a fresh token in currentLoad, and the load callbacks and
 * deliver compare against it by identity, so only the newest load reaches the listener. When an
 * icon URL exists, the icon is fetched on one background thread and delivery is posted to the main
 * looper. destroy clears the token, stops the executor and drops the listener.
 */
package io.cloudx.adapter.pangle

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdLoadListener
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError

import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Loads one Pangle bidding native ad from the bid response. The icon, when Pangle names one, is
 * fetched off the main thread before the ad is delivered; a load replaced by a later one, or one
 * that ends after destroy(), delivers nothing.
 */
internal class PangleNativeAdapter(
    private val context: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val localExtras: Map<String, Any?>,
    private val bidResponse: String,
    @Volatile private var adapterListener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With one thread, icon fetches run one at a time. After destroy's shutdownNow, execute throws
     * RejectedExecutionException, which onAdLoaded catches.
     */
    private val imageExecutor = Executors.newSingleThreadExecutor()

    // The current load; callbacks of any other load are stale.
    @Volatile
    private var currentLoad: Any? = null

    /**
     * Kept only so destroy can clear its icon.
     */
    @Volatile
    private var loadedAd: PangleCloudXNativeAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = serverExtras.getString("placement_id")
        // Only null or "" fails here; any other string, even one of spaces, goes on to Pangle.
        if (placementId.isNullOrEmpty()) {
            logger.e("Pangle placement ID is null or empty")
            adapterListener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Pangle placement ID is null or empty")
            )
            return
        }
        logger.d("Loading native ad for Pangle placement: $placementId (ad unit $adUnitId)")
        // Each load gets a new object. A later load or destroy replaces it, and the earlier load's
        // callbacks then return early.
        val load = Any().also { currentLoad = it }
        val request = PAGNativeRequest(context).apply { setAdString(bidResponse) }
        PAGNativeAd.loadAd(placementId, request, object : PAGNativeAdLoadListener {
            override fun onAdLoaded(ad: PAGNativeAd) {
                if (currentLoad !== load) return
                val iconUrl = ad.nativeAdData.icon?.imageUrl
                if (iconUrl.isNullOrBlank()) return deliver(load, ad, null)
                // If destroy already shut the executor down, the task is rejected and this load
                // delivers nothing.
                try {
                    imageExecutor.execute {
                        val icon = fetchIcon(iconUrl)
                        mainHandler.post { deliver(load, ad, icon) }
                    }
                } catch (_: RejectedExecutionException) {
                    logger.w("Native ad icon fetch skipped because adapter was destroyed")
                }
            }

            override fun onError(code: Int, message: String) {
                if (currentLoad !== load) return
                logger.e("Native ad failed to load for Pangle placement $placementId: $message ($code)")
                // NO_AD (20001) becomes ADAPTER_NO_FILL (600); every other code becomes
                // ADAPTER_INTERNAL_ERROR (617).
                val errorCode = if (code == NO_AD) CloudXErrorCode.ADAPTER_NO_FILL else CloudXErrorCode.ADAPTER_INTERNAL_ERROR
                adapterListener?.onAdError(errorCode.toCloudXError("[Pangle] code=$code, message=$message"))
            }
        })
    }

    private fun deliver(load: Any, ad: PAGNativeAd, icon: Drawable?) {
        // Checked again because destroy or a new load may have run while the icon was being
        // fetched.
        if (currentLoad !== load) return
        val nativeAd = PangleCloudXNativeAd(
            pagNativeAd = ad,
            data = ad.nativeAdData,
            iconDrawable = icon,
            interactionListener = object : PAGNativeAdInteractionListener {
                override fun onAdShowed() {
                    adapterListener?.onAdImpression()
                }

                override fun onAdClicked() {
                    adapterListener?.onAdClicked()
                }

                override fun onAdDismissed() {
                    logger.d("Native ad dismissed for Pangle ad unit $adUnitId")
                }
            },
            logger = logger,
            isCurrentAd = { currentLoad === load },
        )
        loadedAd = nativeAd
        adapterListener?.onNativeAdLoaded(nativeAd)
    }

    /**
     * Any exception, such as one from a malformed URL, yields null, as does a null from
     * NativeIconLoader. The ad is then still delivered, only without an icon.
     */
    private fun fetchIcon(iconUrl: String): Drawable? = try {
        NativeIconLoader.load(URL(iconUrl), ICON_TIMEOUT_MILLIS)?.let { BitmapDrawable(context.resources, it) }
    } catch (e: Exception) {
        logger.w("Failed to fetch native ad icon from URL: $iconUrl (${e.message})")
        null
    }

    override fun destroy() {
        logger.d("Destroying native ad for Pangle ad unit $adUnitId")
        // Cleared first so that any callback still in flight fails its token check before the
        // executor and listener go.
        currentLoad = null
        imageExecutor.shutdownNow()
        loadedAd?.clearIcon()
        loadedAd = null
        // Interaction callbacks read adapterListener when they fire, so clicks or impressions
        // after destroy reach no one.
        adapterListener = null
    }

    private companion object {
        const val NO_AD = 20001
        const val ICON_TIMEOUT_MILLIS = 10_000
    }
}
