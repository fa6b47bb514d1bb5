/*
 * Concrete holders for the params the SDK passes to adapters: network init, bid extras, privacy,
 * one per ad format, and the load and show params. Each class exposes its constructor values
 * unchanged as the properties of its interface, with no checks or conversion. The per-ad classes
 * share context, ad unit id, ad markup, server and local extras, logger and sdkVersion, which
 * defaults to SDK_VERSION. They add only what their format needs: a slot size, a reward, or a
 * format-specific listener. Load params wrap a lambda rather than a value.
 */
package io.cloudx.sdk.internal.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogger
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

// The params objects that AdapterParamsFactory builds.

internal class InitParamsImpl(
    override val context: Context,
    override val serverExtras: Bundle,
    override val testMode: Boolean,
    override val listener: CloudXAdapterInitListener,
    override val logger: CloudXLogger,
) : CloudXAdapterInitParams

/**
 * Bid extras params name the ad unit and format so an adapter can answer per unit; the answer goes
 * back through the listener, as a Bundle or a string map, or as a failure.
 */
internal class BidExtrasParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val format: CloudXAdFormat,
    override val serverExtras: Bundle,
    override val listener: CloudXAdapterBidExtrasListener,
    override val logger: CloudXLogger,
) : CloudXAdapterBidExtrasParams

/**
 * Stores the settings object as given; adapters read the three nullable choices from it.
 */
internal class PrivacyParamsImpl(
    override val context: Context,
    privacySettings: CloudXAdapterPrivacySettings,
    override val logger: CloudXLogger,
) : CloudXAdapterPrivacyParams {
    override val settings: CloudXAdapterPrivacySettings = privacySettings
}

/**
 * The only per-ad params with a slot size; banner and MREC adapters both receive this class.
 */
internal class AdViewParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val adViewSize: CloudXAdViewSize,
    override val listener: CloudXAdViewAdapterListener,
    override val logger: CloudXLogger,
    override val sdkVersion: String = SDK_VERSION,
) : CloudXAdViewAdapterParams

/**
 * Interstitial and app-open params hold the same fields and differ only in their listener's type.
 */
internal class InterstitialParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val listener: CloudXInterstitialAdapterListener,
    override val logger: CloudXLogger,
    override val sdkVersion: String = SDK_VERSION,
) : CloudXInterstitialAdapterParams

internal class AppOpenParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val listener: CloudXAppOpenAdapterListener,
    override val logger: CloudXLogger,
    override val sdkVersion: String = SDK_VERSION,
) : CloudXAppOpenAdapterParams

/**
 * Rewarded params carry the reward value alongside the common fields.
 */
internal class RewardedParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val reward: CloudXReward,
    override val listener: CloudXRewardedAdapterListener,
    override val logger: CloudXLogger,
    override val sdkVersion: String = SDK_VERSION,
) : CloudXRewardedAdapterParams

/**
 * Native params add nothing but the native listener, through which the loaded ad comes back.
 */
internal class NativeParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val listener: CloudXNativeAdAdapterListener,
    override val logger: CloudXLogger,
    override val sdkVersion: String = SDK_VERSION,
) : CloudXNativeAdAdapterParams

/**
 * The gate is evaluated fresh at each tryStartNetworkRequest call rather than fixed when the
 * params are built, so its answer can change between calls.
 */
internal class LoadParamsImpl(private val gate: () -> Boolean) : CloudXAdapterLoadParams {
    override fun tryStartNetworkRequest(): Boolean = gate()
}

/**
 * Show params carry only the Activity a full-screen ad is shown from.
 */
internal class ShowParamsImpl(override val activity: Activity) : CloudXAdapterShowParams
