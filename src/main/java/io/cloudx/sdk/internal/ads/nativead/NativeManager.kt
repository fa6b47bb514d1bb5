/*
 * Runs the loads of one native ad unit on a main-thread scope and reports them to the publisher's
 * listener. Each load first asks the unit's coordinator for a slot under the live concurrency cap.
 * It then runs the ad loader, frees the slot whatever the outcome, and delivers the result. A
 * delivered ad is kept, and its wrapper's event flow is collected to forward impressions, clicks
 * and expiry. destroy cancels all of this, destroys and releases every kept ad, and drops the
 * listener.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One native ad unit's loads: each [load] runs the auction and the winner's native adapter, and
 * the listener gets the native ad to render. The loaded ads live until [destroy].
 */
internal class NativeManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<NativeAdapterWrapper>,
    private val notifier: FillSourceNotifier,
    private val liveSettings: () -> AdUnitLiveSettings,
) : CloudXDestroyable {

    private val scope = ThreadUtils.createMainScope("NativeManager")
    /**
     * Holds every delivered ad so that destroy can destroy and release it.
     */
    private val loaded = mutableListOf<LoadedAd<out NativeAdapterWrapper>>()

    @Volatile
    var listener: CloudXNativeAdListener? = null

    /** Loads one native ad, unless the unit's live concurrent-load cap is reached. */
    fun load() {
        scope.launch {
            // The cap is read anew on each load, so a changed live setting applies from the next
            // call.
            val cap = liveSettings().maxConcurrentLoads
            // A null token means the cap is already reached. The listener then gets
            // LOAD_REJECTED_CONCURRENCY, and no auction runs.
            val token = AdUnitCoordinators.forAdUnit(adUnitId).tryBeginPublisherLoad(cap) ?: run {
                listener?.onNativeAdLoadFailed(
                    adUnitId,
                    CloudXErrorCode.LOAD_REJECTED_CONCURRENCY.toCloudXError("Concurrent ad load limit reached for ad unit $adUnitId."),
                )
                return@launch
            }
            val result = try {
                adLoader.load()
            } finally {
                // finish sits in finally, so the slot is freed even when the loader throws or the
                // scope is cancelled.
                token.finish()
            }
            when (result) {
                is CXResult.Failure -> listener?.onNativeAdLoadFailed(adUnitId, result.error)
                is CXResult.Success -> deliver(result.value)
            }
        }
    }

    private fun deliver(loadedAd: LoadedAd<out NativeAdapterWrapper>) {
        // The wrapper's ad can be cleared by its destroy between the auction and delivery. In that
        // case the fill is released and reported as LOAD_FAILED, and nothing is kept.
        val nativeAd: CloudXNativeAd = loadedAd.wrapper.nativeAd ?: run {
            adLoader.release(loadedAd)
            listener?.onNativeAdLoadFailed(adUnitId, CloudXErrorCode.LOAD_FAILED.toCloudXError("Native ad was gone before delivery"))
            return
        }
        loaded += loadedAd
        // The success notice carries the auction id, or an empty string when the load has no
        // telemetry.
        notifier.notifyLoadSuccess(adUnitId, loadedAd.telemetry?.auction?.auctionId.orEmpty(), "auction")
        val ad: CloudXAd = loadedAd.ad
        scope.launch {
            // Because the flow replays, events fired before this collector starts, such as an
            // early impression, are still forwarded. Load and Error are ignored here.
            loadedAd.wrapper.event.collect { event ->
                when (event) {
                    is NativeWrapperEvent.Impression -> listener?.onNativeAdImpression(ad)
                    is NativeWrapperEvent.Click -> listener?.onNativeAdClicked(ad)
                    is NativeWrapperEvent.Expired -> listener?.onNativeAdExpired(ad)
                    else -> Unit
                }
            }
        }
        // The listener is called only after the ad is kept and its event collection has been
        // launched.
        listener?.onNativeAdLoaded(nativeAd, ad)
    }

    override fun destroy() {
        scope.cancel()
        // Each wrapper is destroyed before its fill is released to the loader.
        loaded.forEach {
            it.wrapper.destroy()
            adLoader.release(it)
        }
        loaded.clear()
        listener = null
    }
}
