package io.cloudx.adapter.googlewaterfall

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView

/** A served GMA native ad as a CloudXNativeAd; its views are registered through a NativeAdView. */
internal class AdmobCloudXNativeAd(
    private val nativeAd: NativeAd,
    private val logger: CloudXLogger,
) : CloudXNativeAd {
    override val title: String? get() = nativeAd.headline
    override val body: String? get() = nativeAd.body
    override val advertiser: String? get() = nativeAd.advertiser
    override val callToAction: String? get() = nativeAd.callToAction
    override val icon: CloudXNativeAdImage? get() = nativeAd.icon?.let { CloudXNativeAdImage(it) }
    override val mainImage: CloudXNativeAdImage? = null
    override val mediaView: View? = null
    override val optionsView: View? = null
    override val mediaContentAspectRatio: Float = 0f
    override val isVideoContent: Boolean = false
    override val starRating: Double? get() = nativeAd.starRating
    override val isExpired: Boolean get() = nativeAd.isDestroyed

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        if (nativeAd.isDestroyed) {
            logger.e("prepareForInteraction failed: Google native ad was destroyed")
            return false
        }
        return try {
            // GMA takes clicks only on views inside its NativeAdView: the container's views move
            // into one, which becomes the container's only child.
            val adView = container.getChildAt(0) as? NativeAdView ?: NativeAdView(container.context).also { adView ->
                while (container.childCount > 0) {
                    val child = container.getChildAt(0)
                    container.removeViewAt(0)
                    adView.addView(child)
                }
                container.addView(adView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            adView.callToActionView = (container as? CloudXNativeAdView)?.callToActionView
            // GMA takes clicks only on asset views bound to their role: a clickable view showing
            // one of the ad's texts is bound to that text's role.
            for (view in clickableViews.filterIsInstance<TextView>()) when (view.text.toString()) {
                nativeAd.headline -> adView.headlineView = view
                nativeAd.body -> adView.bodyView = view
                nativeAd.advertiser -> adView.advertiserView = view
                nativeAd.callToAction -> adView.callToActionView = view
            }
            adView.registerNativeAd(nativeAd, null)
            true
        } catch (e: Exception) {
            logger.e("prepareForInteraction failed", e)
            false
        }
    }
}
