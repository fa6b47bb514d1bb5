/*
 * Lets a network that has only an interstitial adapter serve app-open ads. The app-open adapter
 * forwards thread requirements, load, show, readiness and destroy to the wrapped interstitial. The
 * listener extension lets an app-open listener receive that interstitial's callbacks through
 * delegation. FailedInterstitialAdapter answers every load and show with one fixed error and is
 * never ready.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXFullscreenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/** Serves an app-open ad through a network's interstitial adapter. */
internal class InterstitialBackedAppOpenAdapter(
    private val interstitial: CloudXInterstitialAdapter,
) : CloudXAppOpenAdapter() {
    /**
     * Read from the interstitial on each access, so load and show are dispatched to whatever
     * threads the interstitial requires.
     */
    override val loadThreadRequirement: CloudXAdapterThreadRequirement get() = interstitial.loadThreadRequirement
    override val showThreadRequirement: CloudXAdapterThreadRequirement get() = interstitial.showThreadRequirement

    /**
     * The params pass through unchanged, so the interstitial gets the same network-request gate
     * callback.
     */
    override fun load(params: CloudXAdapterLoadParams) = interstitial.load(params)

    override fun show(params: CloudXAdapterShowParams) = interstitial.show(params)

    override fun isAdReady(): Boolean = interstitial.isAdReady()

    override fun destroy() = interstitial.destroy()
}

/** This app-open listener as an interstitial adapter's listener. */
internal fun CloudXAppOpenAdapterListener.asInterstitialAdapterListener(): CloudXInterstitialAdapterListener =
    object : CloudXInterstitialAdapterListener, CloudXFullscreenAdapterListener by this {}

/** An interstitial adapter that can only fail with [error]: a network with no usable adapter. */
internal class FailedInterstitialAdapter(
    private val listener: CloudXInterstitialAdapterListener,
    private val error: CloudXError,
) : CloudXInterstitialAdapter() {
    /**
     * Reports the error on the caller's thread inside load, so a wrapper waiting on the load gets
     * this failure at once. show reports the same error.
     */
    override fun load(params: CloudXAdapterLoadParams) = listener.onAdError(error)

    override fun show(params: CloudXAdapterShowParams) = listener.onAdError(error)

    /**
     * Never ready, so readiness checks always reject it.
     */
    override fun isAdReady(): Boolean = false

    /**
     * Holds nothing to release, so destroy does nothing.
     */
    override fun destroy() = Unit
}
