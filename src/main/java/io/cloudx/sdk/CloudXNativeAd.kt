package io.cloudx.sdk

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/** A native ad's assets, for the publisher's own layout. */
interface CloudXNativeAd {
    val title: String?
    val body: String?
    val advertiser: String?
    val callToAction: String?
    val icon: CloudXNativeAdImage?
    val mainImage: CloudXNativeAdImage?
    val mediaView: View?
    val optionsView: View?
    val mediaContentAspectRatio: Float
    val isVideoContent: Boolean
    val starRating: Double?
    val videoDuration: Double? get() = null
    val isExpired: Boolean

    /** Registers the views that take clicks; false when the network refused them. */
    fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean
}

/** A native ad image, as a drawable or as a URI to fetch. */
data class CloudXNativeAdImage(val drawable: Drawable? = null, val uri: Uri? = null)

/** The publisher's container for a native ad; it names the call-to-action view. */
open class CloudXNativeAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    var callToActionView: View? = null
}
