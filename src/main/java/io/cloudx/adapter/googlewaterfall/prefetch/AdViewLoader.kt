/*
 * Runs one banner load into a shared AdView and turns the result into an AdmobBannerAd. The
 * wrapper gets an event callback that forwards SDK events to its nullable lambdas. The outcome is
 * then reported to AdLoadCallbacks, with response metadata read by AdapterResponseReader. A single
 * active flag decides whether load results are reported at all; detachForServe and destroy both
 * clear it.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError

import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.LoadedAdResponse
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.sdk.CloudXLogger

/**
 * Waterfall loader for a banner. The banner's [AdView] is reused for every load.
 * [detachForServe] deactivates the loader so a late callback is ignored.
 * [destroy] deactivates the loader, drops the held ad and destroys [adView].
 */
internal class AdViewLoader(
    private val adView: AdView,
    private val adUnitId: String,
    private val adSize: AdSize,
    private val logger: CloudXLogger
) : WaterfallAdLoader<AdmobBannerAd> {

    /**
     * Volatile because SDK load callbacks may read it on a different thread from the one that
     * clears it.
     */
    @Volatile
    private var active = true

    /**
     * Holds the most recently wrapped banner; destroy clears it.
     */
    private var pending: AdmobBannerAd? = null

    /**
     * Each call builds a fresh request but loads into the same adView, so every load replaces what
     * that view shows.
     */
    override fun load(callbacks: AdLoadCallbacks<AdmobBannerAd>) {
        val request = BannerAdRequest.Builder(adUnitId, adSize)
            // Tag the request with the cloudx request agent.
            .setRequestAgent("cloudx")
            .build()

        adView.loadAd(
            request,
            object : AdLoadCallback<BannerAd> {
                override fun onAdLoaded(bannerAd: BannerAd) {
                    // Once deactivated, a late fill is dropped: it is not wrapped and callbacks
                    // never hear of it.
                    if (!active) return
                    val wrapped = AdmobBannerAd(adView, bannerAd)
                    pending = wrapped

                    // Forward banner events to the wrapper's callbacks
                    bannerAd.adEventCallback = object : BannerAdEventCallback {
                        // Full-screen failures and app events fall through to the interface
                        // defaults and are not forwarded to the wrapper.
                        override fun onAdFailedToShowFullScreenContent(error: FullScreenContentError) {
                            super.onAdFailedToShowFullScreenContent(error)
                        }

                        override fun onAppEvent(name: String, data: String) {
                            super.onAppEvent(name, data)
                        }

                        // The wrapper's lambdas are read when each event fires, so handlers
                        // assigned after onLoaded still receive events; a null handler skips the
                        // event.
                        override fun onAdImpression() { wrapped.onImpression?.invoke() }
                        override fun onAdClicked() { wrapped.onClick?.invoke() }
                        override fun onAdPaid(adValue: AdValue) { wrapped.onPaid?.invoke(adValue) }
                        override fun onAdShowedFullScreenContent() { wrapped.onExpand?.invoke() }
                        override fun onAdDismissedFullScreenContent() { wrapped.onCollapse?.invoke() }
                    }

                    // Reports this loader as the source, together with the wrapper and the winner
                    // and response ids from the banner's response info.
                    callbacks.onLoaded(this@AdViewLoader, wrapped, AdapterResponseReader.extract(bannerAd.responseInfo))
                }

                override fun onAdFailedToLoad(loadError: LoadAdError) {
                    // Same gate as onAdLoaded, so a failure that arrives after deactivation is not
                    // reported.
                    if (!active) return
                    callbacks.onFailed(
                        this@AdViewLoader,
                        loadError.code.toLoadErrorKind(),
                        AdapterResponseReader.extract(loadError.responseInfo)
                    )
                }
            })
    }


    /**
     * Only flips the flag: adView and pending are kept, so the served banner stays alive until
     * destroy.
     */
    override fun detachForServe() {
        // Deactivate so a late callback is ignored.
        active = false
    }

    /**
     * pause and resume do nothing for this banner loader.
     */
    override fun pause() {
    }

    override fun resume() {
    }

    override fun destroy() {
        active = false
        pending = null
        // A failing adView.destroy is logged as a warning and swallowed; the flag and pending are
        // already cleared before the call.
        try { adView.destroy() } catch (t: Throwable) {
            logger.w("[$adUnitId] destroy failed: ${t.message}")
        }
    }
}
