package io.cloudx.sdk

import android.content.Context
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.QueuedFullscreenAd
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.debugger.MediationDebugger
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.mediator.CloudXInterstitialMediator

/** The SDK's public entry. */
object CloudX {
    /**
     * Starts the SDK: the config is fetched for [configuration]'s app key (a cached one serves at
     * once and is refreshed behind), and [listener] hears the outcome on the main thread.
     */
    @JvmStatic
    fun initialize(context: Context, configuration: CloudXInitializationConfiguration, listener: CloudXInitializationListener?) {
        CXSdk.instance.initialize(context, configuration, listener)
    }

    /** Stops the SDK and all it started; a later [initialize] starts afresh. */
    @JvmStatic
    fun deinitialize() {
        CXSdk.instance.deinitialize()
    }

    /**
     * Hands CloudX the app's interstitial mediators, each under the name that the config's
     * `mediators` give it; a load plan's mediator step builds a fresh one from its factory. Call
     * before [initialize].
     */
    @JvmStatic
    fun setInterstitialMediators(mediators: Map<String, () -> CloudXInterstitialMediator>) {
        CXSdk.instance.mediatorFactories = MediatorFactories(mediators.toMap())
    }

    /** An interstitial ad of [adUnitId]; a load made before the SDK is initialized waits for it. */
    @JvmStatic
    fun createInterstitialAd(context: Context, adUnitId: String): CloudXInterstitialAd =
        object : CloudXInterstitialAd, CloudXFullscreenAd<CloudXFullscreenAdListener> by QueuedFullscreenAd(
            context, adUnitId, CloudXAdFormat.INTERSTITIAL,
            { factories, unit -> (unit as? Config.AdUnit.Interstitial)?.let { factories.interstitials.createInterstitialManager(it) { emptyMap() } } },
        ) {}

    /** A rewarded ad of [adUnitId]; its listener also hears the rewards. */
    @JvmStatic
    fun createRewardedAd(context: Context, adUnitId: String): CloudXRewardedAd =
        object : CloudXRewardedAd, CloudXFullscreenAd<CloudXRewardedListener> by QueuedFullscreenAd(
            context, adUnitId, CloudXAdFormat.REWARDED,
            { factories, unit -> (unit as? Config.AdUnit.Rewarded)?.let { factories.rewardedAds.createRewardedManager(it) { emptyMap() } } },
        ) {}

    /** An app-open ad of [adUnitId]. */
    @JvmStatic
    fun createAppOpenAd(context: Context, adUnitId: String): CloudXAppOpenAd =
        object : CloudXAppOpenAd, CloudXFullscreenAd<CloudXAppOpenListener> by QueuedFullscreenAd(
            context, adUnitId, CloudXAdFormat.APP_OPEN,
            { factories, unit -> (unit as? Config.AdUnit.AppOpen)?.let { factories.appOpens.createAppOpenManager(it) { emptyMap() } } },
        ) {}

    /** Opens the mediation debugger: the SDK's and its adapters' state, live while the SDK is initialized. */
    @JvmStatic
    fun showMediationDebugger(context: Context) {
        MediationDebugger.show(context)
    }
}
