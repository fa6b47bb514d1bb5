// Stand-in for InMobi's full-screen ad (com.inmobi.ads.InMobiInterstitial, InMobi Ads SDK 11.5.0), an ad
// service that no registry here serves. load(response) fills when the SDK is initialized and the bid
// response is not blank (fetch then load succeeded), else fails with NO_FILL; show() puts up the
// stand-in ad screen: will display, displayed, impression, and once the viewer closes it, the
// rewards unlocked by the completed view (for a rewarded creative: one whose markup says
// "rewarded"), then dismissed. No network traffic.
package com.inmobi.ads

import android.content.Context
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import standin.AdScreen

class InMobiInterstitial(
    private val context: Context,
    val placementId: Long,
    private val listener: InterstitialAdEventListener,
) {
    private var extras: Map<String, String> = emptyMap()
    private var info: AdMetaInfo? = null
    private var rewarded = false

    val isReady: Boolean get() = info != null

    fun setExtras(extras: Map<String, String>) {
        this.extras = extras
    }

    fun load(response: ByteArray) {
        val markup = String(response, Charsets.UTF_8)
        AdScreen.post {
            if (!InMobiSdk.isSDKInitialized() || markup.isBlank()) {
                val status = InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "No ad for placement $placementId")
                listener.onAdFetchFailed(this, status)
                listener.onAdLoadFailed(this, status)
                return@post
            }
            val loaded = AdMetaInfo("inmobi-${markup.hashCode().toUInt()}")
            listener.onAdFetchSuccessful(this, loaded)
            info = loaded
            rewarded = markup.contains("rewarded", ignoreCase = true)
            listener.onAdLoadSucceeded(this, loaded)
        }
    }

    fun show() {
        val shown = info ?: return listener.onAdDisplayFailed(this)
        info = null
        listener.onAdWillDisplay(this)
        AdScreen.show(context, "InMobi ad, placement $placementId", onShown = {
            listener.onAdDisplayed(this, shown)
            listener.onAdImpression(this)
        }, onClosed = {
            if (rewarded) listener.onRewardsUnlocked(this, mapOf<Any, Any>("reward" to 1))
            listener.onAdDismissed(this)
        })
    }
}
