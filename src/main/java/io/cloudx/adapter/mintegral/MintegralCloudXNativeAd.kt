package io.cloudx.adapter.mintegral

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup

import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.widget.MBAdChoice

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage

import kotlin.math.abs

/**
 * [CloudXNativeAd] implementation backed by Mintegral's [MBBidNativeHandler] + [Campaign].
 *
 * Assets from the [Campaign] are exposed through [CloudXNativeAd] getters. The [MBMediaView]
 * and [MBAdChoice] are provided by the caller and registered to the ad via
 * [prepareForInteraction].
 *
 * [isCurrentAd] is used to guard against stale [prepareForInteraction] calls for an ad
 * that is no longer current.
 */
class MintegralCloudXNativeAd(
    private val handler: MBBidNativeHandler,
    private val campaign: Campaign,
    private val mbMediaView: MBMediaView,
    private val mbAdChoice: MBAdChoice,
    iconDrawable: Drawable?,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean = { true },
    private val layoutNudger: MintegralMediaViewLayoutNudger? = null,
) : CloudXNativeAd {

    // MARK: - Icon
    // @Volatile: the drawable may be written and read from different threads.
    @Volatile
    private var iconDrawable: Drawable? = iconDrawable

    // MARK: - Expiry
    private var expired = false

    // MARK: - Registered-view tracking (for unregisterView symmetry)
    private var registeredContainer: ViewGroup? = null
    // This is kept with registeredContainer so that unregisterView receives exactly the views
    // given to registerView.
    private var registeredClickableViews: List<View> = emptyList()

    override val title: String
        get() = campaign.getAppName()

    override val advertiser: String? = null

    override val body: String
        get() = campaign.getAppDesc()

    override val callToAction: String
        get() = campaign.getAdCall()

    // A rating of zero or below becomes null, so it reads as absent rather than as 0 stars.
    override val starRating: Double?
        get() = campaign.getRating().takeIf { it > 0 }?.toDouble()

    override val icon: CloudXNativeAdImage?
        get() = iconDrawable?.let { CloudXNativeAdImage(drawable = it) }

    // A null or blank URL yields no main image instead of an empty Uri.
    override val mainImage: CloudXNativeAdImage?
        get() = campaign.getImageUrl()?.takeIf { it.isNotBlank() }?.let {
            CloudXNativeAdImage(uri = Uri.parse(it))
        }

    // MARK: - mediaView / optionsView
    override val mediaView: View
        get() = mbMediaView

    override val optionsView: View?
        get() = mbAdChoice

    // abs(it) <= Float.MAX_VALUE is false for NaN and infinity, so only finite positive ratios
    // pass. For example, NaN, -1f and 0f give 0f, while 1.78f is kept.
    override val mediaContentAspectRatio: Float
        get() = mbMediaView.mediaContentAspectRatio
            .takeIf { abs(it) <= Float.MAX_VALUE && it > 0f }
            ?: 0f

    // MARK: - Expiry / video metadata
    override val isExpired: Boolean
        get() = expired

    // A videoLength of zero or below counts as no video, and videoDuration then reports 0.0.
    override val isVideoContent: Boolean
        get() = campaign.videoLength > 0

    override val videoDuration: Double
        get() = campaign.videoLength.takeIf { it > 0 }?.toDouble() ?: 0.0

    // MARK: - Registration
    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        // Guard against stale calls for an ad that is no longer current.
        if (!isCurrentAd()) {
            logger.e("prepareForInteraction failed: Mintegral native ad is no longer current")
            return false
        }
        // If registerView throws, this returns false. The earlier registration has already been
        // dropped, so no views stay registered.
        return try {
            // Drop any prior registration before registering again.
            unregister()
            // The tracking fields are set only after registerView succeeds, so unregister() never
            // targets views that failed to register.
            handler.registerView(container, clickableViews, campaign)
            registeredContainer = container
            registeredClickableViews = clickableViews
            true
        } catch (e: Exception) {
            logger.e("prepareForInteraction failed", e)
            false
        }
    }

    /** Un-register previously registered views. */
    fun unregister() {
        val container = registeredContainer ?: return
        try {
            // A failed unregisterView is only logged. The tracking below is still cleared, so it
            // is not retried on the next registration.
            handler.unregisterView(container, registeredClickableViews, campaign)
        } catch (e: Exception) {
            logger.w("unregisterView failed: ${e.message}")
        }
        registeredContainer = null
        registeredClickableViews = emptyList()
    }

    /** Drops the icon drawable. */
    fun clearIcon() {
        iconDrawable = null
    }

    /**
     * Stops the layout nudger and releases the [MBMediaView].
     *
     * Failures of [MBMediaView.destory] are logged rather than thrown.
     */
    fun destroyViews() {
        // The nudger is stopped before the media view is released.
        layoutNudger?.stop()
        try {
            mbMediaView.destory()  // Note: Mintegral SDK has typo "destory" not "destroy"
        } catch (e: Exception) {
            logger.w("MBMediaView destroy failed: ${e.message}")
        }
    }
}
