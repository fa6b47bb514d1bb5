// Stand-in for the Liftoff Vungle SDK's ads (com.vungle.ads: BaseAd, AdConfig, InterstitialAd, NativeAd,
// their listeners, VungleError, VungleMediationLogger; SDK 7.7.9), an ad service that no registry here
// serves. load(bid) fills when the bid markup is not blank and fails with NO_SERVE (10001) otherwise;
// play() puts up the stand-in ad screen: start, impression, and once the viewer closes it, end. A
// native ad shows when its views are registered, and clicks on them report the click. No network
// traffic.
package com.vungle.ads

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.vungle.ads.internal.ui.view.MediaView
import standin.AdScreen

/**
 * Empty here, unlike the real class, which sets options such as orientation.
 */
class AdConfig

class VungleError(val code: Int, val errorMessage: String) {
    companion object {
        const val NO_SERVE = 10001
        const val AD_NOT_LOADED = 210
        const val ASSET_DOWNLOAD_ERROR = 111
    }
}

interface BaseAdListener {
    fun onAdLoaded(baseAd: BaseAd)
    fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError)
    fun onAdStart(baseAd: BaseAd)
    fun onAdImpression(baseAd: BaseAd)
    fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError)
    fun onAdClicked(baseAd: BaseAd)
    fun onAdLeftApplication(baseAd: BaseAd)
    fun onAdEnd(baseAd: BaseAd)
}

interface InterstitialAdListener : BaseAdListener
interface NativeAdListener : BaseAdListener

abstract class BaseAd internal constructor(protected val context: Context, val placementId: String) {
    internal abstract val listener: BaseAdListener?
    private var bid: String? = null
    /**
     * A hash of the markup here, not the served creative's id the real SDK gives.
     */
    val creativeId: String? get() = bid?.let { "vungle-${it.hashCode().toUInt()}" }

    fun canPlayAd(): Boolean = bid != null

    /**
     * Null or blank markup fails with NO_SERVE here; the real SDK loads a non-bidding ad when
     * markup is null.
     */
    fun load(adMarkup: String?) {
        AdScreen.post {
            if (adMarkup.isNullOrBlank()) {
                listener?.onAdFailedToLoad(this, VungleError(VungleError.NO_SERVE, "No ad for placement $placementId"))
            } else {
                bid = adMarkup
                listener?.onAdLoaded(this)
            }
        }
    }

    internal fun take(): Boolean {
        if (bid == null) {
            listener?.onAdFailedToPlay(this, VungleError(VungleError.AD_NOT_LOADED, "Ad not loaded"))
            return false
        }
        bid = null
        return true
    }
}

class InterstitialAd(context: Context, placementId: String, val adConfig: AdConfig) : BaseAd(context, placementId) {
    var adListener: InterstitialAdListener? = null
    var adapterAdFormat: String? = null
    override val listener get() = adListener

    fun play(context: Context?) {
        if (!take()) return
        listener?.onAdStart(this)
        AdScreen.show(context ?: this.context, "Vungle ad, placement $placementId", onShown = {
            listener?.onAdImpression(this)
        }, onClosed = { listener?.onAdEnd(this) })
    }
}

class NativeAd(context: Context, placementId: String) : BaseAd(context, placementId) {
    var adListener: NativeAdListener? = null
    override val listener get() = adListener
    private var registered: List<View> = emptyList()

    /**
     * Fixed texts here; the real SDK returns the loaded ad's own title, body, call to action,
     * sponsor and rating.
     */
    fun getAdTitle() = "Vungle app"
    fun getAdBodyText() = "A Vungle native ad"
    fun getAdCallToActionText() = "Install"
    fun getAdSponsoredText() = "Vungle"
    fun getAdStarRating(): Double? = 4.0

    fun registerViewForInteraction(rootView: ViewGroup, mediaView: MediaView, clickableViews: Collection<View>?) {
        if (!take()) return
        mediaView.setBackgroundColor(Color.GRAY)
        registered = clickableViews?.toList().orEmpty()
        registered.forEach { it.setOnClickListener { listener?.onAdClicked(this) } }
        listener?.onAdStart(this)
        AdScreen.post { listener?.onAdImpression(this) }
    }

    fun unregisterView() {
        registered.forEach { it.setOnClickListener(null) }
        registered = emptyList()
    }
}

object VungleMediationLogger {
    @JvmStatic
    fun logError(adType: String?, errorMessage: String) {
        Log.w("Vungle", "mediation error (${adType ?: "unknown"}): $errorMessage")
    }

    @JvmStatic
    fun logError(baseAd: BaseAd, errorMessage: String) {
        Log.w("Vungle", "mediation error (${baseAd.placementId}): $errorMessage")
    }
}
