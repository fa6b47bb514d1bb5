/*
 * Builds the parameter objects handed to ad network adapters for initialization, bid extras,
 * privacy, each ad format, loading and showing. Each create function forwards its arguments to a
 * matching implementation class. All except the load and show builders also attach a logger: init,
 * bid extras and privacy params get one keyed only by the component name, while the ad format
 * params get one keyed by component and ad unit id. Apart from the shared no-op listener the
 * object holds no state, so the builders can be called in any order and each call returns a fresh
 * object.
 */
package io.cloudx.sdk.internal.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams
import io.cloudx.sdk.internal.CXLogger

internal object AdapterParamsFactory {
    /**
     * Bid extras listener that ignores every callback.
     */
    val noOpBidExtrasListener: CloudXAdapterBidExtrasListener = object : CloudXAdapterBidExtrasListener {
        // Both overloads, Bundle and Map, have empty bodies, so extras delivered in either form
        // are discarded; pass this where an adapter call requires a listener but the caller has no
        // use for the extras.
        override fun onExtrasProvided(extras: Bundle) {}
        override fun onExtrasProvided(extras: Map<String, String?>) {}
        // Failures are dropped as well, with no logging, so a caller using this listener never
        // learns that extras provision failed.
        override fun onExtrasProvisionFailed(error: CloudXError) {}
    }

    /**
     * The logger is built from the component name alone, since these params carry no ad unit id to
     * include.
     */
    fun createInitParams(
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        listener: CloudXAdapterInitListener,
        component: String,
    ): CloudXAdapterInitParams = InitParamsImpl(
        context = context,
        serverExtras = serverExtras,
        testMode = testMode,
        listener = listener,
        logger = CXLogger.forComponent(component),
    )

    /**
     * The adFormat argument is stored under the name format in the resulting params; the logger is
     * keyed by component only, even though an ad unit id is available here.
     */
    fun createBidExtrasParams(
        context: Context,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        serverExtras: Bundle,
        listener: CloudXAdapterBidExtrasListener,
        component: String,
    ): CloudXAdapterBidExtrasParams = BidExtrasParamsImpl(
        context = context,
        adUnitId = adUnitId,
        format = adFormat,
        serverExtras = serverExtras,
        listener = listener,
        logger = CXLogger.forComponent(component),
    )

    /**
     * Settings are stored under the name privacySettings, and the logger again takes only the
     * component name.
     */
    fun createPrivacyParams(
        context: Context,
        settings: CloudXAdapterPrivacySettings,
        component: String,
    ): CloudXAdapterPrivacyParams = PrivacyParamsImpl(
        context = context,
        privacySettings = settings,
        logger = CXLogger.forComponent(component),
    )

    /**
     * This is the only builder that carries an adViewSize; its logger comes from forAdUnit, so log
     * output can be tied to adUnitId.
     */
    fun createAdViewParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
        component: String,
    ): CloudXAdViewAdapterParams = AdViewParamsImpl(
        context = context,
        adUnitId = adUnitId,
        adm = adm,
        serverExtras = serverExtras,
        localExtras = localExtras,
        adViewSize = adViewSize,
        listener = listener,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * Same fields as the app open and native builders; only the listener type differs.
     */
    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        listener: CloudXInterstitialAdapterListener,
        component: String,
    ): CloudXInterstitialAdapterParams = InterstitialParamsImpl(
        context = context,
        adUnitId = adUnitId,
        adm = adm,
        serverExtras = serverExtras,
        localExtras = localExtras,
        listener = listener,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * Carries no size or reward; only the listener type sets it apart from the interstitial
     * builder.
     */
    fun createAppOpenParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        listener: CloudXAppOpenAdapterListener,
        component: String,
    ): CloudXAppOpenAdapterParams = AppOpenParamsImpl(
        context = context,
        adUnitId = adUnitId,
        adm = adm,
        serverExtras = serverExtras,
        localExtras = localExtras,
        listener = listener,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * Adds the reward to the usual ad unit, markup, extras and listener fields, so the adapter
     * receives the reward that is configured on the SDK side.
     */
    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        component: String,
    ): CloudXRewardedAdapterParams = RewardedParamsImpl(
        context = context,
        adUnitId = adUnitId,
        adm = adm,
        serverExtras = serverExtras,
        localExtras = localExtras,
        reward = reward,
        listener = listener,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * The default lambda returns true on every call, so callers that pass no gate get load params
     * that never refuse a network request start.
     */
    fun createLoadParams(
        tryStartNetworkRequest: () -> Boolean = { true },
    ): CloudXAdapterLoadParams = LoadParamsImpl(tryStartNetworkRequest)

    /**
     * Wraps only the activity; unlike the other builders it creates no logger and takes no ad unit
     * id.
     */
    fun createShowParams(activity: Activity): CloudXAdapterShowParams =
        ShowParamsImpl(activity)

    /**
     * Mirrors the interstitial builder field for field, with a native listener in place of the
     * interstitial one.
     */
    fun createNativeParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        listener: CloudXNativeAdAdapterListener,
        component: String,
    ): CloudXNativeAdAdapterParams = NativeParamsImpl(
        context = context,
        adUnitId = adUnitId,
        adm = adm,
        serverExtras = serverExtras,
        localExtras = localExtras,
        listener = listener,
        logger = CXLogger.forAdUnit(component, adUnitId),
    )
}
