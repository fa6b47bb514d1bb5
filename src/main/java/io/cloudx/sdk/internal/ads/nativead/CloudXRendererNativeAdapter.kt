/*
 * Turns a native bid that CloudX itself won into a native ad without any network SDK. load asks
 * the network-request gate through its params and parses the markup. It then reports a loaded
 * RendererNativeAd or a missing-assets error through the listener. The ad exposes the parsed text
 * and image URLs, sends clicks on the given views to the listener and an outbound link, and
 * reports one impression once its container is attached and shown. destroy clears the listener,
 * after which nothing is reported.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.track
import io.cloudx.sdk.toCloudXError
import org.json.JSONObject

/**
 * Draws a native ad that CloudX itself won: [adm] is an OpenRTB native response whose title,
 * description, call to action, icon and main image become a [CloudXNativeAd].
 */
internal class CloudXRendererNativeAdapter(
    private val context: Context,
    private val adm: String,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    private val telemetry: MetricsRendererTelemetry,
) : CloudXNativeAdAdapter() {

    /** The assets of an OpenRTB native response. */
    data class ParsedNativeAdm(
        val title: String?,
        val body: String?,
        val callToAction: String?,
        val advertiser: String?,
        val iconUrl: String?,
        val mainImageUrl: String?,
        val clickUrl: String?,
    )

    /** When the ad's bid runs out; the ad is expired from then on. */
    @Volatile
    var deadline: BidDeadline? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // When the start is refused, load returns silently, with no telemetry and no listener
        // call.
        if (!params.tryStartNetworkRequest()) return
        val parsed = try {
            parseAndValidateAdm(adm)
        } catch (e: IllegalStateException) {
            // The cause separates the failure kinds. For example, "{}" is valid JSON but has no
            // assets array, so it throws with a cause and is tracked as parse_failure.
            telemetry.track("renderer_native_parse_error", if (e.cause != null) "parse_failure" else "no_renderable_asset")
            // Both failure kinds reach the listener as ADAPTER_MISSING_NATIVE_AD_ASSETS, with the
            // exception's message.
            listener?.onAdError(CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError(e.message, e))
            return
        }
        // Parsing is synchronous, so success is reported within load on the caller's thread.
        listener?.onNativeAdLoaded(RendererNativeAd(parsed))
    }

    override fun destroy() {
        // The ad's click and impression paths read this field, so after destroy they notify no
        // one.
        listener = null
    }

    private inner class RendererNativeAd(private val parsed: ParsedNativeAdm) : CloudXNativeAd {
        override val title: String? get() = parsed.title
        override val body: String? get() = parsed.body
        override val advertiser: String? get() = parsed.advertiser
        override val callToAction: String? get() = parsed.callToAction
        /**
         * A new image object is built from the URL on every read. Null when the adm had no usable
         * icon.
         */
        override val icon: CloudXNativeAdImage? get() = parsed.iconUrl?.let { CloudXNativeAdImage(uri = Uri.parse(it)) }
        override val mainImage: CloudXNativeAdImage? get() = parsed.mainImageUrl?.let { CloudXNativeAdImage(uri = Uri.parse(it)) }
        override val mediaView: View? get() = null
        override val optionsView: View? get() = null
        /**
         * The renderer offers no media or options view, and a zero aspect ratio because nothing is
         * video.
         */
        override val mediaContentAspectRatio: Float get() = 0f
        override val isVideoContent: Boolean get() = false
        override val starRating: Double? get() = null
        /**
         * With no deadline set, the ad never counts as expired.
         */
        override val isExpired: Boolean get() = deadline?.isExpired() == true

        /**
         * Per ad instance, so at most one impression is reported however often the ad is prepared.
         */
        private var impressed = false

        override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
            // With no clickable views, nothing is wired and the result is false. Otherwise each
            // view's existing click listener is replaced.
            if (clickableViews.isEmpty()) return false
            clickableViews.forEach { view -> view.setOnClickListener { onClick() } }
            impressWhenShown(container)
            return true
        }

        /** The ad counts as seen once [container] is attached to a window and shown. */
        private fun impressWhenShown(container: ViewGroup) {
            // One object serves as both the attach listener and the pre-draw listener, so it can
            // remove itself from both.
            val tracker = object : View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
                override fun onViewAttachedToWindow(v: View) {
                    // Checks at once on attach and watches each pre-draw only if the container is
                    // not yet shown.
                    if (!check()) container.viewTreeObserver.addOnPreDrawListener(this)
                }

                // Detaching stops the pre-draw checks but keeps the attach listener, so
                // reattaching resumes watching.
                override fun onViewDetachedFromWindow(v: View) = container.viewTreeObserver.removeOnPreDrawListener(this)

                override fun onPreDraw(): Boolean {
                    check()
                    // Always true, so the tracker never cancels a draw.
                    return true
                }

                fun check(): Boolean {
                    // If the container is attached but its parent is hidden, isShown is false and
                    // tracking continues. Once impressed, the check passes at once.
                    if (!impressed && !(container.isAttachedToWindow && container.isShown)) return false
                    container.removeOnAttachStateChangeListener(this)
                    container.viewTreeObserver.removeOnPreDrawListener(this)
                    // Can already be true when the ad is prepared again. The new tracker then
                    // removes itself without a second impression.
                    if (!impressed) {
                        impressed = true
                        listener?.onAdImpression()
                    }
                    return true
                }
            }
            container.addOnAttachStateChangeListener(tracker)
            // An already attached container gets no attach callback, so the check is started by
            // hand.
            if (container.isAttachedToWindow) tracker.onViewAttachedToWindow(container)
        }

        private fun onClick() {
            // The click is reported even when there is no URL to open.
            listener?.onAdClicked()
            val url = parsed.clickUrl ?: return
            try {
                // FLAG_ACTIVITY_NEW_TASK lets the start work when context is not an Activity.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
                // When no app handles the URL, the failure is only logged, and the click has
                // already been reported.
                logger.w("No activity opens the click URL", e)
            }
        }
    }

    companion object {
        // OpenRTB native asset types: image 1 = icon, 3 = main; data 1 = sponsored, 2 = description, 12 = call to action.
        private const val IMAGE_ICON = 1
        private const val IMAGE_MAIN = 3
        private const val DATA_SPONSORED = 1
        private const val DATA_DESC = 2
        private const val DATA_CTA_TEXT = 12

        /**
         * Parses [adm] ("native" at its root or not). Throws IllegalStateException with a cause
         * when the text is no native response, without one when it holds nothing to show.
         */
        fun parseAndValidateAdm(adm: String): ParsedNativeAdm {
            // Both {"native":{...}} and a bare object work. Any JSON error is rethrown with a
            // cause, so load counts it as parse_failure.
            val root = try {
                JSONObject(adm).let { it.optJSONObject("native") ?: it }
            } catch (e: Exception) {
                throw IllegalStateException("CloudX native adm is not JSON", e)
            }
            val assets = root.optJSONArray("assets")
                ?: throw IllegalStateException("CloudX native adm has no assets", IllegalArgumentException("assets"))
            var title: String? = null
            var body: String? = null
            var cta: String? = null
            var advertiser: String? = null
            var icon: String? = null
            var main: String? = null
            // Entries that are not objects are skipped, and a later asset of the same kind
            // overwrites an earlier one.
            for (i in 0 until assets.length()) {
                val asset = assets.optJSONObject(i) ?: continue
                // Blank titles are ignored, so an earlier non-blank title survives.
                asset.optJSONObject("title")?.optString("text")?.takeIf { it.isNotBlank() }?.let { title = it }
                asset.optJSONObject("img")?.let { img ->
                    val url = img.optString("url").takeIf { it.isNotBlank() }
                    // An image without a type counts as main, and types other than the two named
                    // are ignored.
                    when (img.optInt("type", IMAGE_MAIN)) {
                        IMAGE_ICON -> url?.let { icon = it }
                        IMAGE_MAIN -> url?.let { main = it }
                    }
                }
                asset.optJSONObject("data")?.let { data ->
                    val value = data.optString("value").takeIf { it.isNotBlank() }
                    // A data asset without a type reads as 0, matches no case and is ignored.
                    when (data.optInt("type")) {
                        DATA_DESC -> body = value
                        DATA_CTA_TEXT -> cta = value
                        DATA_SPONSORED -> advertiser = value
                    }
                }
            }
            // Taken from the root's link object. When it is missing or blank, clicks open nothing.
            val clickUrl = root.optJSONObject("link")?.optString("url")?.takeIf { it.isNotBlank() }
            // advertiser and clickUrl do not count, so an adm holding only sponsored data still
            // fails as having nothing to show.
            if (title == null && body == null && cta == null && icon == null && main == null) {
                throw IllegalStateException("CloudX native adm holds no renderable asset")
            }
            return ParsedNativeAdm(title, body, cta, advertiser, icon, main, clickUrl)
        }
    }
}

/** Builds [CloudXRendererNativeAdapter]s that report to one renderer telemetry. */
internal class CloudXRendererNativeAdapterFactory(
    private val telemetry: MetricsRendererTelemetry,
) : CloudXNativeAdAdapterFactory() {
    /**
     * One adapter per request. The listener, context, adm and logger come from the params, and
     * telemetry is shared by every adapter this factory builds.
     */
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter =
        CloudXRendererNativeAdapter(params.context, params.adm, params.listener, params.logger, telemetry)
}
