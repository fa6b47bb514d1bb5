/*
 * Declares, for each ad format, four things: the listener an adapter reports to, the params object
 * the SDK hands it, the abstract adapter, and a factory that builds the adapter from those params.
 * Interstitial and app-open add nothing to the shared full-screen callbacks. Rewarded adds a
 * reward callback and carries a reward in its params. Banner and MREC adapters get a slot size,
 * report their loaded View, and add expand and collapse callbacks. Native adapters report a
 * CloudXNativeAd instead of a view.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXReward

// Interstitial
interface CloudXInterstitialAdapterListener : CloudXFullscreenAdapterListener

interface CloudXInterstitialAdapterParams : CloudXAdapterAdParams {
    val listener: CloudXInterstitialAdapterListener
}

abstract class CloudXInterstitialAdapter : CloudXFullscreenAdapter()

/**
 * Each factory takes the format's params, listener included, so an adapter is bound to the
 * listener it reports to when it is built.
 */
abstract class CloudXInterstitialAdapterFactory {
    abstract fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter
}

// Rewarded
interface CloudXRewardedAdapterListener : CloudXFullscreenAdapterListener {
    /**
     * Rewarded-only callback, added to the shared full-screen ones, for when the user earns
     * [reward].
     */
    fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle? = null)
}

interface CloudXRewardedAdapterParams : CloudXAdapterAdParams {
    val reward: CloudXReward
    val listener: CloudXRewardedAdapterListener
}

abstract class CloudXRewardedAdapter : CloudXFullscreenAdapter()

abstract class CloudXRewardedAdapterFactory {
    abstract fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter
}

// App open
interface CloudXAppOpenAdapterListener : CloudXFullscreenAdapterListener

interface CloudXAppOpenAdapterParams : CloudXAdapterAdParams {
    val listener: CloudXAppOpenAdapterListener
}

abstract class CloudXAppOpenAdapter : CloudXFullscreenAdapter()

abstract class CloudXAppOpenAdapterFactory {
    abstract fun create(params: CloudXAppOpenAdapterParams): CloudXAppOpenAdapter
}

// Banner and MREC
/** A banner slot's size in dp. */
data class CloudXAdViewSize(val widthDp: Int, val heightDp: Int) {
    companion object {
        /**
         * 320x50 dp is the standard banner slot and 300x250 dp the MREC slot.
         */
        val standard = CloudXAdViewSize(320, 50)
        val mrec = CloudXAdViewSize(300, 250)
    }
}

interface CloudXAdViewAdapterListener {
    /**
     * Unlike the full-screen listener, a successful load hands over the ad's View for the SDK to
     * place in its container.
     */
    fun onAdLoaded(view: View, extraInfo: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
    fun onAdExpanded(extraInfo: Bundle? = null)
    fun onAdCollapsed(extraInfo: Bundle? = null)
    fun onAdError(error: CloudXError, extraInfo: Bundle? = null)
}

interface CloudXAdViewAdapterParams : CloudXAdapterAdParams {
    val adViewSize: CloudXAdViewSize
    val listener: CloudXAdViewAdapterListener
}

/**
 * onAttachedToAdViewContainer does nothing by default, so only adapters that must act once their
 * view is placed override it.
 */
abstract class CloudXAdViewAdapter : CloudXAdapter() {
    /** Called once the ad's view is in the SDK's container. */
    open fun onAttachedToAdViewContainer() {}
}

/** Implemented by a banner adapter that wants to know when its view is first seen. */
interface CloudXAdViewForegroundListener {
    fun onVisibleInAdViewContainer()
}

abstract class CloudXAdViewAdapterFactory {
    abstract fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter
}

// Native
interface CloudXNativeAdAdapterListener {
    /**
     * A native load hands over a CloudXNativeAd rather than a View, and the app lays out its
     * assets itself.
     */
    fun onNativeAdLoaded(ad: CloudXNativeAd, extras: Bundle? = null)
    fun onAdImpression(extras: Bundle? = null)
    fun onAdClicked(extras: Bundle? = null)
    /**
     * Expiry is a callback that neither the full-screen nor the banner listener has.
     */
    fun onAdExpired(extras: Bundle? = null)
    fun onAdError(error: CloudXError, extras: Bundle? = null)
}

interface CloudXNativeAdAdapterParams : CloudXAdapterAdParams {
    val listener: CloudXNativeAdAdapterListener
}

abstract class CloudXNativeAdAdapter : CloudXAdapter()

abstract class CloudXNativeAdAdapterFactory {
    abstract fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter
}
