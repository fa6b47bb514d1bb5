/*
 * Presents a loaded MobileFuse native ad through the CloudX native ad interface. Text fields, icon
 * and media view are read live from the MobileFuse object on each access. Expiry comes from a flag
 * object the owning adapter sets, and view registration is gated by a currency check the adapter
 * supplies.
 */
package io.cloudx.adapter.mobilefuse

import android.view.View
import android.view.ViewGroup
import com.mobilefuse.sdk.MobileFuseNativeAd
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import java.util.concurrent.atomic.AtomicBoolean

/**
 * MobileFuse implementation of CloudXNativeAd interface.
 * Wraps a loaded MobileFuseNativeAd.
 */
internal class MobileFuseCloudXNativeAd(
    private val mobileFuseNativeAd: MobileFuseNativeAd,
    private val expired: AtomicBoolean,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean = { true },
) : CloudXNativeAd {

    override val title: String?
        get() = mobileFuseNativeAd.getTitle()
    override val advertiser: String?
        get() = mobileFuseNativeAd.getSponsoredText()
    override val body: String?
        get() = mobileFuseNativeAd.getDescriptionText()
    override val callToAction: String?
        get() = mobileFuseNativeAd.getCtaButtonText()
    override val optionsView: View?
        get() = null
    override val mediaView: View?
        get() = mobileFuseNativeAd.mainContentView
    override val mainImage: CloudXNativeAdImage?
        get() = null
    override val mediaContentAspectRatio: Float
        get() = 0f
    override val starRating: Double?
        get() = null
    // Reads the flag object the adapter handed in, so an expiry recorded after this wrapper was
    // built is still seen.
    override val isExpired: Boolean
        get() = expired.get()

    // Null when MobileFuse has no icon drawable; otherwise the drawable is wrapped as is.
    override val icon: CloudXNativeAdImage?
        get() = mobileFuseNativeAd.iconDrawable?.let { CloudXNativeAdImage(it) }
    override val isVideoContent: Boolean
        get() = false

    override fun prepareForInteraction(
        clickableViews: List<View>,
        container: ViewGroup,
    ): Boolean {
        // The check defaults to always true; the native adapter passes one that turns false once
        // it has loaded another ad or been destroyed, so a stale wrapper cannot register views on
        // a replaced ad.
        if (!isCurrentAd()) {
            logger.e("prepareForInteraction failed: MobileFuse native ad is no longer current")
            return false
        }

        // A throwing registration is logged and reported as false rather than propagated to the
        // caller.
        return try {
            mobileFuseNativeAd.registerViewForInteraction(container, clickableViews)
            true
        } catch (e: Exception) {
            logger.e("prepareForInteraction failed", e)
            false
        }
    }
}
