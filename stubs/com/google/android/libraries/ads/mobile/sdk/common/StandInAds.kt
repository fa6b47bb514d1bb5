// Shared part of the GMA Next-Gen SDK stand-in (SDK 1.5.0): how an ad request is answered and how the
// static preloaders (InterstitialAdPreloader, RewardedAdPreloader, AppOpenAdPreloader) keep their
// buffers. A request fills once MobileAds is initialized and its ad unit id is not blank; otherwise it
// fails (APP_ID_MISSING before initialization, INVALID_REQUEST for a blank id). A preload fills its
// buffer up to the buffer size and refills after each poll; the ads it answers are paid at a fixed
// value of 1000 micros (USD) when shown. No network traffic.
package com.google.android.libraries.ads.mobile.sdk.common

import android.os.Bundle
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import standin.AdScreen

object StandInAds {
    private var served = 0

    /** The response for [adUnitId], or the error that the request fails with. */
    fun answer(adUnitId: String): Pair<ResponseInfo?, LoadAdError?> = when {
        !MobileAds.isInitialized -> null to LoadAdError(LoadAdError.ErrorCode.APP_ID_MISSING, "Mobile Ads not initialized", null)
        adUnitId.isBlank() -> null to LoadAdError(LoadAdError.ErrorCode.INVALID_REQUEST, "Blank ad unit id", null)
        else -> ResponseInfo(
            "response-${++served}",
            AdSourceResponseInfo("AdMob Network", adUnitId),
            Bundle().apply { putString("creative_id", "creative-$served") },
        ) to null
    }

    val paid get() = AdValue(1000, "USD", AdValue.PrecisionType.PRECISE)
}

/** One format's preloader: a buffer of ready ads per preload id. */
class StandInPreloader<T : Any>(private val create: (AdRequest, ResponseInfo) -> T, private val info: (T) -> ResponseInfo) {
    private class Entry<T>(val config: PreloadConfiguration, val callback: PreloadCallback, val ads: ArrayDeque<T> = ArrayDeque())

    private val entries = mutableMapOf<String, Entry<T>>()

    fun start(preloadId: String, config: PreloadConfiguration, callback: PreloadCallback): Boolean {
        if (entries.containsKey(preloadId)) return false
        val entry = Entry<T>(config, callback)
        entries[preloadId] = entry
        AdScreen.post { fill(preloadId, entry) }
        return true
    }

    private fun fill(preloadId: String, entry: Entry<T>) {
        while (entries[preloadId] === entry && entry.ads.size < entry.config.bufferSize) {
            val (response, error) = StandInAds.answer(entry.config.adRequest.adUnitId)
            if (error != null) return entry.callback.onAdFailedToPreload(preloadId, error)
            entry.ads.addLast(create(entry.config.adRequest, response!!))
            entry.callback.onAdPreloaded(preloadId, response)
        }
    }

    fun isAdAvailable(preloadId: String): Boolean = entries[preloadId]?.ads?.isNotEmpty() == true

    fun peekAdResponseInfo(preloadId: String): ResponseInfo? = entries[preloadId]?.ads?.firstOrNull()?.let(info)

    fun pollAd(preloadId: String): T? {
        val entry = entries[preloadId] ?: return null
        val ad = entry.ads.removeFirstOrNull() ?: return null
        if (entry.ads.isEmpty()) entry.callback.onAdsExhausted(preloadId)
        AdScreen.post { fill(preloadId, entry) }
        return ad
    }

    fun destroy(preloadId: String): Boolean = entries.remove(preloadId) != null

    fun destroyAll() = entries.clear()
}
