/*
 * Specializes the fullscreen adapter wrapper for interstitials. A constructor-supplied function
 * creates the adapter, the listener forwards the shared callbacks unchanged, and EVENTS maps each
 * callback to an InterstitialWrapperEvent. Unlike the app-open wrapper, the gate must be passed
 * in. isCloudXBid is only stored here.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.adapter.CloudXFullscreenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdapterWrapper

/** An interstitial network adapter (or the renderer, for a CloudX bid) as an [InterstitialWrapper]. */
internal class InterstitialAdapterWrapper(
    ad: CloudXAd,
    lifecycleTracker: AdLifecycleTracker,
    bidPayload: String,
    val isCloudXBid: Boolean,
    freshness: FullscreenAdFreshness,
    networkRequestStartGate: NetworkRequestStartGate,
    private val createAdapter: (CloudXInterstitialAdapterListener) -> CloudXInterstitialAdapter,
) : FullscreenAdapterWrapper<InterstitialWrapperEvent, CloudXInterstitialAdapterListener>(
    ad, lifecycleTracker, bidPayload, freshness, networkRequestStartGate, EVENTS,
), InterstitialWrapper {

    /**
     * The constructor property createAdapter is a function value. Calling invoke runs that
     * function instead of recursing into this override.
     */
    override fun createAdapter(listener: CloudXInterstitialAdapterListener) = createAdapter.invoke(listener)

    /**
     * Interface delegation forwards every shared callback to the common listener, adding no
     * interstitial-specific handling.
     */
    override fun adapterListener(common: CloudXFullscreenAdapterListener): CloudXInterstitialAdapterListener =
        object : CloudXInterstitialAdapterListener, CloudXFullscreenAdapterListener by common {}

    private companion object {
        /**
         * The table has no entry for Load, so the adapter wrapper never emits
         * InterstitialWrapperEvent.Load.
         */
        val EVENTS = Events<InterstitialWrapperEvent>(
            show = InterstitialWrapperEvent::Show,
            click = InterstitialWrapperEvent::Click,
            hide = InterstitialWrapperEvent::Hide,
            impression = InterstitialWrapperEvent::Impression,
            revenuePaid = InterstitialWrapperEvent::RevenuePaid,
            error = InterstitialWrapperEvent::Error,
        )
    }
}
