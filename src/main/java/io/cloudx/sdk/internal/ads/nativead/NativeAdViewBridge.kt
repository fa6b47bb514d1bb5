/*
 * Lets a native adapter fill a banner or MREC slot. The constructor builds the native adapter from
 * the wrapped factory, with a listener that forwards impressions, clicks, expiry and errors to the
 * banner listener, and load only delegates to that adapter. When a native ad arrives, rendering
 * moves to the main thread. There a layout is chosen by slot size and assets, filled with the ad's
 * text, icon, media and options views, and registered for interaction. Only then is the finished
 * view reported as loaded. destroy clears the held ad and tears down the native adapter.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.R
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.adapter.NativeParamsImpl
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError

/**
 * A native ad in a banner or MREC slot: the native adapter of [wrapped] loads the ad, and its
 * assets are laid out in a native-in-banner layout that goes to the banner listener as the
 * loaded view.
 */
internal class NativeAdViewBridge(
    private val delegateParams: CloudXAdViewAdapterParams,
    wrapped: CloudXNativeAdAdapterFactory,
) : CloudXAdViewAdapter() {

    private val bannerListener = delegateParams.listener

    /**
     * Volatile because render writes it on the main thread and destroy clears it on whatever
     * thread calls destroy.
     */
    @Volatile
    private var nativeAd: CloudXNativeAd? = null

    /**
     * Built once, at construction. Every callback of this listener ends at the banner listener, so
     * banner callers get a view and never the native ad object.
     */
    private val nativeAdapter: CloudXNativeAdAdapter = wrapped.create(
        NativeParamsImpl(
            context = delegateParams.context,
            adUnitId = delegateParams.adUnitId,
            adm = delegateParams.adm,
            serverExtras = delegateParams.serverExtras,
            localExtras = delegateParams.localExtras,
            listener = object : CloudXNativeAdAdapterListener {
                override fun onNativeAdLoaded(ad: CloudXNativeAd, extraInfo: Bundle?) {
                    // Inflating and attaching views needs the main thread, whatever thread the
                    // adapter answers on. As a result, onAdLoaded and any display error from
                    // render also reach the banner listener from the main thread.
                    ThreadUtils.runOnMain { render(ad, extraInfo) }
                }

                override fun onAdImpression(extraInfo: Bundle?) = bannerListener.onAdImpression(extraInfo)

                override fun onAdClicked(extraInfo: Bundle?) = bannerListener.onAdClicked(extraInfo)

                // Expiry reaches the banner listener as an ADAPTER_AD_EXPIRED error, with the
                // adapter's extra info passed along.
                override fun onAdExpired(extraInfo: Bundle?) = bannerListener.onAdError(
                    CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("Native ad expired"), extraInfo,
                )

                override fun onAdError(error: CloudXError, extraInfo: Bundle?) = bannerListener.onAdError(error, extraInfo)
            },
            logger = delegateParams.logger,
            sdkVersion = delegateParams.sdkVersion,
        )
    )

    /**
     * Loading happens on whatever thread the native adapter requires, since load only delegates to
     * it.
     */
    override val loadThreadRequirement: CloudXAdapterThreadRequirement
        get() = nativeAdapter.loadThreadRequirement

    override fun load(params: CloudXAdapterLoadParams) = nativeAdapter.load(params)

    private fun render(ad: CloudXNativeAd, extraInfo: Bundle?) {
        nativeAd = ad
        val context = delegateParams.context
        val layout = when {
            // Any size other than standard gets the MREC layout. A standard slot whose ad has no
            // icon but has a main image or media view gets the compact layout with visible media;
            // for example, icon null with mainImage set. Every other standard case, including any
            // ad with an icon, gets the plain compact layout.
            delegateParams.adViewSize != CloudXAdViewSize.standard -> R.layout.cloudx_native_in_banner_mrec
            ad.icon == null && (ad.mainImage != null || ad.mediaView != null) ->
                R.layout.cloudx_native_in_banner_compact_visible_media
            else -> R.layout.cloudx_native_in_banner_compact
        }
        val adView = CloudXNativeAdView(context)
        LayoutInflater.from(context).inflate(layout, adView, true)
        val title = adView.findViewById<TextView>(R.id.cloudx_nib_title)
        // Body, icon, media and options are looked up as nullable and skipped when a layout lacks
        // them. Title and CTA are used without null checks, so every layout must contain them.
        val body = adView.findViewById<TextView?>(R.id.cloudx_nib_body)
        val cta = adView.findViewById<TextView>(R.id.cloudx_nib_cta)
        title.text = ad.title.orEmpty()
        body?.text = ad.body.orEmpty()
        cta.text = ad.callToAction.orEmpty()
        // A null or blank call to action hides the button rather than showing an empty one. The
        // hidden view is still passed to prepareForInteraction below.
        cta.visibility = if (ad.callToAction.isNullOrBlank()) View.GONE else View.VISIBLE
        adView.findViewById<ImageView?>(R.id.cloudx_nib_icon)?.let { bindImage(it, ad.icon) }
        adView.findViewById<FrameLayout?>(R.id.cloudx_nib_media)?.let { media ->
            val mediaView = ad.mediaView
            // A view can have only one parent, and addView throws if the child is still attached
            // elsewhere, so the media view is detached first.
            if (mediaView != null) {
                (mediaView.parent as? ViewGroup)?.removeView(mediaView)
                media.addView(mediaView)
            } else {
                // Without a media view, the main image fills the media slot; if it has no
                // drawable, the placeholder is shown.
                media.addView(ImageView(context).also { bindImage(it, ad.mainImage) })
            }
        }
        adView.findViewById<FrameLayout?>(R.id.cloudx_nib_options)?.let { options ->
            ad.optionsView?.let { view ->
                (view.parent as? ViewGroup)?.removeView(view)
                options.addView(view)
            }
        }
        adView.callToActionView = cta
        // The ad receives the title, the body when the layout has one, and the CTA. A false return
        // means it would not take these views, so the slot gets ADAPTER_DISPLAY_FAILED and
        // onAdLoaded is never called.
        if (!ad.prepareForInteraction(listOfNotNull(title, body, cta), adView)) {
            bannerListener.onAdError(CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("Native ad refused its views"))
            return
        }
        bannerListener.onAdLoaded(adView, extraInfo)
    }

    /** A drawable is shown as it is; an image known only by URI keeps the URI as a tag over the placeholder. */
    private fun bindImage(view: ImageView, image: CloudXNativeAdImage?) {
        val drawable = image?.drawable
        if (drawable != null) {
            view.setImageDrawable(drawable)
        } else {
            // With a null image, the placeholder is shown and the tag is set to null.
            view.setImageResource(R.drawable.cloudx_nib_media_placeholder)
            view.setTag(R.id.cloudx_native_image_asset_uri, image?.uri)
        }
    }

    /**
     * The reference to the ad is dropped before the native adapter is destroyed.
     */
    override fun destroy() {
        nativeAd = null
        nativeAdapter.destroy()
    }
}
