// Stand-in for the CloudX SDK renderer's banner and MREC slot, which draws CloudX's own HTML and VAST
// bids inline. It isn't rebuilt: the ad is a plain coloured view with the creative's text, loaded at
// once, and its impression is reported when the SDK first finds it visible in the ad view.
package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewForegroundListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

/** The renderer's banner and MREC adapters. */
internal val RendererFactories.banner: RendererBannerFactory get() = RendererBannerFactory

internal object RendererBannerFactory {
    @Suppress("LongParameterList", "UNUSED_PARAMETER")
    fun create(
        context: Context,
        adm: String,
        listener: CloudXAdViewAdapterListener,
        creativeType: CreativeType,
        playerConfig: String?,
        adViewSize: CloudXAdViewSize,
        telemetry: MetricsRendererTelemetry,
        auctionId: String,
        bidAdDomain: List<String>,
        omidInlineVideoEnabled: Boolean,
        playMuted: Boolean,
    ): CloudXAdViewAdapter = RendererBannerAdapter(context, adm, listener, adViewSize)
}

private class RendererBannerAdapter(
    private val context: Context,
    private val adm: String,
    private val listener: CloudXAdViewAdapterListener,
    private val size: CloudXAdViewSize,
) : CloudXAdViewAdapter(), CloudXAdViewForegroundListener {
    private val main = Handler(Looper.getMainLooper())
    private var destroyed = false
    private var impressed = false

    override fun load(params: CloudXAdapterLoadParams) {
        if (!params.tryStartNetworkRequest()) return
        main.post {
            if (destroyed) return@post
            if (adm.isBlank()) {
                listener.onAdError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("Empty creative"))
                return@post
            }
            val density = context.resources.displayMetrics.density
            val view = TextView(context).apply {
                text = adm.replace(Regex("<[^>]*>"), "").trim()
                gravity = Gravity.CENTER
                setBackgroundColor(Color.rgb(0x1F, 0x3A, 0x93))
                setTextColor(Color.WHITE)
                minimumWidth = (size.widthDp * density).toInt()
                minimumHeight = (size.heightDp * density).toInt()
                setOnClickListener { listener.onAdClicked() }
            }
            listener.onAdLoaded(view)
        }
    }

    override fun onVisibleInAdViewContainer() {
        if (destroyed || impressed) return
        impressed = true
        listener.onAdImpression()
    }

    override fun destroy() {
        destroyed = true
    }
}

/** Renderer telemetry events (parse errors); the stand-in sends none. */
@Suppress("UNUSED_PARAMETER")
internal fun MetricsRendererTelemetry.track(event: String, reason: String) = Unit

/** How the renderer treats a creative's URLs: an image URL is used as it is given. */
internal object RendererClickUrlPolicy {
    fun toImageUrl(url: String): String = url
}
