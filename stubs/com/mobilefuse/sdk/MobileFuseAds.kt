// Stand-in for MobileFuse's ads (com.mobilefuse.sdk.MobileFuseInterstitialAd, MobileFuseRewardedAd,
// MobileFuseNativeAd, SDK 1.12.0), an ad service that no registry here serves. loadAdFromBiddingToken
// fills when the token is not blank and reports not filled otherwise (a second load of a loaded ad is
// AD_ALREADY_LOADED); showAd() puts up the stand-in ad screen: rendered, (for rewarded) reward earned,
// and once the viewer closes it, closed. A native ad renders when its views are registered, and clicks
// on them report the click. No network traffic.
package com.mobilefuse.sdk

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import standin.AdScreen

open class MobileFuseAd internal constructor(protected val context: Context, val placementId: String) {
    interface BaseListener {
        fun onAdLoaded()
        fun onAdNotFilled()
        fun onAdRendered()
        fun onAdClicked()
        fun onAdExpired()
        fun onAdError(error: AdError)
    }

    protected var baseListener: BaseListener? = null
    private var loaded = false
    private var token: String? = null

    fun _isLoaded(): Boolean = loaded

    fun loadAdFromBiddingToken(token: String): Boolean {
        if (loaded) {
            AdScreen.post { baseListener?.onAdError(AdError.AD_ALREADY_LOADED) }
            return false
        }
        AdScreen.post {
            if (token.isBlank()) {
                baseListener?.onAdNotFilled()
            } else {
                this.token = token
                loaded = true
                baseListener?.onAdLoaded()
            }
        }
        return true
    }

    internal fun takeForShow(): Boolean {
        if (!loaded) {
            baseListener?.onAdError(AdError.AD_RUNTIME_ERROR)
            return false
        }
        loaded = false
        return true
    }
}

open class MobileFuseFullscreenAd internal constructor(context: Context, placementId: String, private val kind: String) :
    MobileFuseAd(context, placementId) {
    internal open fun completed() {}
    internal open fun closed() {}

    fun showAd() {
        if (!takeForShow()) return
        AdScreen.show(context, "MobileFuse $kind ad, placement $placementId", onShown = {
            baseListener?.onAdRendered()
            completed()
        }, onClosed = { closed() })
    }
}

class MobileFuseInterstitialAd(context: Context, placementId: String) : MobileFuseFullscreenAd(context, placementId, "interstitial") {
    interface Listener : BaseListener {
        fun onAdClosed()
    }

    fun setListener(listener: Listener?) {
        baseListener = listener
    }

    override fun closed() {
        (baseListener as? Listener)?.onAdClosed()
    }
}

class MobileFuseRewardedAd(context: Context, placementId: String) : MobileFuseFullscreenAd(context, placementId, "rewarded") {
    interface Listener : BaseListener {
        fun onAdClosed()
        fun onUserEarnedReward()
    }

    fun setListener(listener: Listener?) {
        baseListener = listener
    }

    override fun completed() {
        (baseListener as? Listener)?.onUserEarnedReward()
    }

    override fun closed() {
        (baseListener as? Listener)?.onAdClosed()
    }
}

class MobileFuseNativeAd(context: Context, placementId: String) : MobileFuseAd(context, placementId) {
    interface Listener : BaseListener

    private var registered: List<View> = emptyList()

    val mainContentView: View by lazy { TextView(context).apply { text = "MobileFuse native ad" } }
    val iconDrawable: Drawable? by lazy { ColorDrawable(Color.BLUE) }

    fun setListener(listener: Listener?) {
        baseListener = listener
    }

    /** A plain (bid-less) load: the stand-in fills it for any placement. */
    fun loadAd() {
        loadAdFromBiddingToken(placementId)
    }

    fun getTitle(): String = "MobileFuse app"
    fun getSponsoredText(): String = "MobileFuse"
    fun getDescriptionText(): String = "A MobileFuse native ad"
    fun getCtaButtonText(): String = "Open"

    fun registerViewForInteraction(container: ViewGroup, clickableViews: List<View>) {
        if (!takeForShow()) return
        registered = clickableViews
        clickableViews.forEach { it.setOnClickListener { baseListener?.onAdClicked() } }
        baseListener?.onAdRendered()
    }

    fun unregisterViews() {
        registered.forEach { it.setOnClickListener(null) }
        registered = emptyList()
    }
}
