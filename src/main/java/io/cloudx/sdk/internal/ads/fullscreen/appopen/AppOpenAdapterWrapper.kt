/*
 * Specializes the fullscreen adapter wrapper for app-open ads. The adapter comes from the injected
 * factory, and the listener adds nothing to the shared callbacks. EVENTS maps each shared callback
 * to an AppOpenWrapperEvent. All load, show, destroy and telemetry behavior comes from the base
 * class, and unless one is passed, each wrapper gets a gate of its own. cxBid is only stored here.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXFullscreenAdapterListener
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdapterWrapper

/** An app-open network adapter (or the renderer, for a CloudX bid) as an [AppOpenWrapper]. */
internal class AppOpenAdapterWrapper(
    ad: CloudXAd,
    adLifecycleTracker: AdLifecycleTracker,
    bidPayload: String,
    val cxBid: Boolean,
    freshness: FullscreenAdFreshness,
    networkRequestStartGate: NetworkRequestStartGate = NetworkRequestStartGate(),
    private val cloudXAdapterFactory: (CloudXAppOpenAdapterListener) -> CloudXAppOpenAdapter,
) : FullscreenAdapterWrapper<AppOpenWrapperEvent, CloudXAppOpenAdapterListener>(
    ad, adLifecycleTracker, bidPayload, freshness, networkRequestStartGate, EVENTS,
), AppOpenWrapper {

    /**
     * The base class calls this on first use of its lazy adapter, passing the listener built by
     * adapterListener.
     */
    override fun createAdapter(listener: CloudXAppOpenAdapterListener) = cloudXAdapterFactory(listener)

    /**
     * Interface delegation forwards every shared callback to the common listener. This app-open
     * listener overrides none of them.
     */
    override fun adapterListener(common: CloudXFullscreenAdapterListener): CloudXAppOpenAdapterListener =
        object : CloudXAppOpenAdapterListener, CloudXFullscreenAdapterListener by common {}

    private companion object {
        /**
         * One table serves all app-open wrappers. Each entry is a constructor reference, so a hide
         * callback yields AppOpenWrapperEvent.Hide carrying the current ad.
         */
        val EVENTS = Events<AppOpenWrapperEvent>(
            show = AppOpenWrapperEvent::Show,
            click = AppOpenWrapperEvent::Click,
            hide = AppOpenWrapperEvent::Hide,
            impression = AppOpenWrapperEvent::Impression,
            revenuePaid = AppOpenWrapperEvent::RevenuePaid,
            error = AppOpenWrapperEvent::Error,
        )
    }
}
