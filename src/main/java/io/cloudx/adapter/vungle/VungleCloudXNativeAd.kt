/*
 * Wraps a loaded Vungle NativeAd behind CloudXNativeAd. The text assets and star rating are read
 * from the Vungle ad on every access, while the other assets are fixed values.
 * prepareForInteraction first asks the adapter's ownership check, then registers the container,
 * media view and clickable views with Vungle.
 */
package io.cloudx.adapter.vungle

import android.view.View
import android.view.ViewGroup

import com.vungle.ads.NativeAd
import com.vungle.ads.internal.ui.view.MediaView

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage

/**
 * A loaded Vungle native ad as a CloudXNativeAd. checkLoadOwnership tells whether the adapter
 * still holds this ad, so a replaced ad registers no views.
 */
internal class VungleCloudXNativeAd(
    private val nativeAd: NativeAd,
    override val mediaView: MediaView,
    private val logger: CloudXLogger,
    private val checkLoadOwnership: () -> Boolean,
) : CloudXNativeAd {
    override val title: String? get() = nativeAd.getAdTitle()
    override val body: String? get() = nativeAd.getAdBodyText()
    override val advertiser: String? get() = nativeAd.getAdSponsoredText()
    override val callToAction: String? get() = nativeAd.getAdCallToActionText()
    /**
     * No image, options view or video details are exposed, and isExpired stays false for the
     * wrapper's whole lifetime.
     */
    override val icon: CloudXNativeAdImage? = null
    override val mainImage: CloudXNativeAdImage? = null
    override val optionsView: View? = null
    override val mediaContentAspectRatio: Float = 0f
    override val isVideoContent: Boolean = false
    override val starRating: Double? get() = nativeAd.getAdStarRating()
    override val isExpired: Boolean = false

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        if (!checkLoadOwnership()) {
            logger.e("prepareForInteraction failed: Vungle native ad is no longer current")
            return false
        }
        // A Vungle exception is logged and turned into false, so callers learn of a failed
        // registration only from the return value.
        return try {
            nativeAd.registerViewForInteraction(container, mediaView, clickableViews)
            true
        } catch (e: Exception) {
            logger.e("prepareForInteraction failed", e)
            false
        }
    }
}
