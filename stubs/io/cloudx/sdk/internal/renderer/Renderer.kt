// Stand-in for the CloudX SDK's renderer, which draws CloudX's own bids (HTML, VAST and native
// creatives) in its own ad activity. It isn't rebuilt: this plain stand-in lets a load and a show of
// a CloudX bid run and reports them to the adapter listener. The shown ad stays "on screen" until
// [RendererStandIn.click] or [RendererStandIn.close] plays the user's part.
package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXFullscreenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration

/** The kind of creative a CloudX bid carries. */
enum class CreativeType { HTML, VAST, NATIVE }

/** What the renderer's telemetry says of the bid it draws. */
internal data class RendererTelemetryContext(
    val bidId: String,
    val auctionId: String,
    val adType: String,
    val auctionPayload: String,
    val network: String,
)

internal fun buildRendererTelemetryContext(bid: Bid, auctionId: String, adType: String, auctionPayload: String) =
    RendererTelemetryContext(bid.id, auctionId, adType, auctionPayload, bid.adNetwork.networkName)

/** The renderer's telemetry, sent through the SDK's metrics; the stand-in sends none. */
internal class MetricsRendererTelemetry(
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    val context: RendererTelemetryContext,
)

/** The renderer's adapters, by format. */
internal class RendererFactories {
    val interstitial = RendererInterstitialFactory()
    val rewarded = RendererRewardedFactory()
}

internal class RendererInterstitialFactory {
    @Suppress("LongParameterList", "UNUSED_PARAMETER")
    fun create(
        context: Context,
        adm: String,
        adapterListener: CloudXInterstitialAdapterListener,
        creativeType: CreativeType,
        playerConfig: String?,
        ttl: Duration,
        bidReceivedAtMs: Long?,
        deadlineEnforced: () -> Boolean,
        telemetry: MetricsRendererTelemetry,
        cloudxCreativeId: String,
        adomain: List<String>,
    ): CloudXInterstitialAdapter = object : CloudXInterstitialAdapter() {
        private val ad = RendererStandIn.Ad(adm, adapterListener, null)
        override fun load(params: CloudXAdapterLoadParams) = ad.load(params)
        override fun show(params: CloudXAdapterShowParams) = ad.show()
        override fun isAdReady() = ad.ready
        override fun destroy() = ad.destroy()
    }
}

internal class RendererRewardedFactory {
    @Suppress("LongParameterList", "UNUSED_PARAMETER")
    fun create(
        context: Context,
        adm: String,
        reward: CloudXReward,
        adapterListener: CloudXRewardedAdapterListener,
        creativeType: CreativeType,
        playerConfig: String?,
        ttl: Duration,
        bidReceivedAtMs: Long?,
        deadlineEnforced: () -> Boolean,
        telemetry: MetricsRendererTelemetry,
        cloudxCreativeId: String,
        adomain: List<String>,
    ): CloudXRewardedAdapter = object : CloudXRewardedAdapter() {
        private val ad = RendererStandIn.Ad(adm, adapterListener) { adapterListener.onUserRewarded(reward) }
        override fun load(params: CloudXAdapterLoadParams) = ad.load(params)
        override fun show(params: CloudXAdapterShowParams) = ad.show()
        override fun isAdReady() = ad.ready
        override fun destroy() = ad.destroy()
    }
}

/** The stand-in's ads; the one on screen is closed or clicked through here. */
object RendererStandIn {
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    internal var shown: Ad? = null
        private set

    /** Clicks the ad on screen. */
    fun click() {
        shown?.listener?.onAdClicked()
    }

    /** Closes the ad on screen; a rewarded ad grants its reward first. True when one was shown. */
    fun close(): Boolean {
        val ad = shown ?: return false
        shown = null
        ad.onClose?.invoke()
        ad.listener.onAdHidden()
        return true
    }

    internal class Ad(
        private val adm: String,
        val listener: CloudXFullscreenAdapterListener,
        val onClose: (() -> Unit)?,
    ) {
        @Volatile
        var ready = false
            private set
        private var destroyed = false

        fun load(params: CloudXAdapterLoadParams) {
            if (!params.tryStartNetworkRequest()) return
            main.post {
                if (destroyed) return@post
                if (adm.isBlank()) {
                    listener.onAdError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("Empty creative"))
                } else {
                    ready = true
                    listener.onAdLoaded()
                }
            }
        }

        fun show() {
            if (!ready || destroyed) {
                listener.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError())
                return
            }
            ready = false
            shown = this
            listener.onAdDisplayed()
            listener.onAdImpression()
        }

        fun destroy() {
            destroyed = true
            ready = false
            if (shown === this) shown = null
        }
    }
}
