/*
 * Presents a loaded Pangle native ad through the CloudX native-ad interface. Text, media view,
 * logo view and the video flag are read live from PAGNativeAdData. The icon is a separate drawable
 * that clearIcon can drop, and because the field is volatile a clear made on another thread is
 * seen by the next icon read. prepareForInteraction first consults the isCurrentAd callback, then
 * registers the container and clickable views with Pangle, reporting any failure as false instead
 * of throwing.
 */
package io.cloudx.adapter.pangle

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView

internal class PangleCloudXNativeAd(
    private val pagNativeAd: PAGNativeAd,
    private val data: PAGNativeAdData,
    @Volatile private var iconDrawable: Drawable?,
    private val interactionListener: PAGNativeAdInteractionListener,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean = { true }
) : CloudXNativeAd {
    override val title: String get() = data.title
    override val body: String get() = data.description
    override val advertiser: String? = null
    override val callToAction: String get() = data.buttonText
    override val icon: CloudXNativeAdImage? get() = iconDrawable?.let { CloudXNativeAdImage(it) }
    override var mainImage: CloudXNativeAdImage? = null
    override val mediaView: View? get() = data.mediaView as? View // Returns the media view from PAGNativeAdData
    override val optionsView: View? get() = data.adLogoView // Provides the Pangle ad logo view
    override val mediaContentAspectRatio: Float = 0f
    override val isVideoContent: Boolean get() = data.mediaType == PAGNativeAdData.PAGNativeMediaType.PAGNativeMediaTypeVideo
    override val starRating: Double? = null
    override var isExpired: Boolean = false

    fun clearIcon() {
        iconDrawable = null
    }

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        // A stale ad is refused before anything is registered with Pangle.
        if (!isCurrentAd()) {
            logger.e("prepareForInteraction failed: Pangle native ad is no longer current")
            return false
        }
        return try {
            val callToActionView = (container as? CloudXNativeAdView)?.callToActionView
            // The call-to-action view is split from the other clickable views and passed as
            // Pangle's creative-button list only when another view remains. If it was the only
            // clickable view, it is registered as a plain clickable view and the button list is
            // empty.
            val creativeViews = clickableViews.filter { it !== callToActionView }
            val effectiveClickableViews = creativeViews.ifEmpty { clickableViews }
            if (effectiveClickableViews.isEmpty()) {
                logger.e("prepareForInteraction failed: Pangle needs at least one clickable view")
                return false
            }
            pagNativeAd.registerViewForInteraction(
                container,
                effectiveClickableViews,
                if (creativeViews.isEmpty()) emptyList() else listOfNotNull(callToActionView),
                null,
                interactionListener
            )
            true
        } catch (e: Exception) {
            logger.e("prepareForInteraction failed", e)
            false
        }
    }
}
