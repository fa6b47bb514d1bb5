/*
 * Lists the adapter packages compiled into this build and turns that list into one lookup map per
 * role for the core. Each NetworkAdapters entry fills only the roles its network provides.
 * AdapterFactories extracts one role at a time and keeps only the networks where that role is
 * non-null, so a network absent from a map has no adapter for that format. networks collects every
 * entry's network, even one that provides only metadata. supportsAppOpen reads the format list
 * that a network's metadata provider reports in its extras, and it is false when there is no
 * provider or no list.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.renderer.RendererFactories

/** The roles one network's adapter package fills; a role it lacks stays null. */
internal class NetworkAdapters(
    val network: AdNetwork,
    val initializer: CloudXAdapterInitializer? = null,
    val interstitial: CloudXInterstitialAdapterFactory? = null,
    val rewarded: CloudXRewardedAdapterFactory? = null,
    val appOpen: CloudXAppOpenAdapterFactory? = null,
    val banner: CloudXAdViewAdapterFactory? = null,
    val native: CloudXNativeAdAdapterFactory? = null,
    val privacyHandler: CloudXAdapterPrivacyHandler? = null,
    val metadata: CloudXAdapterMetadataProvider? = null,
)

/**
 * The adapters in this build, one entry a network: the one place where the adapter packages
 * (io.cloudx.adapter.*) are joined to the core.
 */
internal val installedAdapters: List<NetworkAdapters> = listOf(
    NetworkAdapters(
        AdNetwork.GoogleWaterfall,
        initializer = io.cloudx.adapter.googlewaterfall.Initializer,
        interstitial = io.cloudx.adapter.googlewaterfall.InterstitialFactory,
        rewarded = io.cloudx.adapter.googlewaterfall.RewardedFactory,
        appOpen = io.cloudx.adapter.googlewaterfall.AppOpenFactory,
        banner = io.cloudx.adapter.googlewaterfall.AdViewFactory,
        native = io.cloudx.adapter.googlewaterfall.NativeFactory,
        metadata = io.cloudx.adapter.googlewaterfall.MetadataProvider,
    ),
    NetworkAdapters(
        AdNetwork.InMobi,
        initializer = io.cloudx.adapter.inmobi.Initializer,
        interstitial = io.cloudx.adapter.inmobi.InterstitialFactory,
        rewarded = io.cloudx.adapter.inmobi.RewardedFactory,
        metadata = io.cloudx.adapter.inmobi.MetadataProvider,
    ),
    NetworkAdapters(
        AdNetwork.Meta,
        initializer = io.cloudx.adapter.meta.Initializer,
        rewarded = io.cloudx.adapter.meta.RewardedFactory,
        metadata = io.cloudx.adapter.meta.MetadataProvider,
    ),
    NetworkAdapters(
        AdNetwork.Mintegral,
        initializer = io.cloudx.adapter.mintegral.Initializer,
        interstitial = io.cloudx.adapter.mintegral.InterstitialFactory,
        rewarded = io.cloudx.adapter.mintegral.RewardedFactory,
        appOpen = io.cloudx.adapter.mintegral.AppOpenFactory,
        native = io.cloudx.adapter.mintegral.NativeFactory,
        metadata = io.cloudx.adapter.mintegral.MetadataProvider,
    ),
    NetworkAdapters(
        AdNetwork.MobileFuse,
        interstitial = io.cloudx.adapter.mobilefuse.InterstitialFactory,
        rewarded = io.cloudx.adapter.mobilefuse.RewardedFactory,
        native = io.cloudx.adapter.mobilefuse.NativeFactory,
        privacyHandler = io.cloudx.adapter.mobilefuse.PrivacyHandler,
        metadata = io.cloudx.adapter.mobilefuse.MetadataProvider,
    ),
    NetworkAdapters(
        AdNetwork.Moloco,
        initializer = io.cloudx.adapter.moloco.Initializer,
        rewarded = io.cloudx.adapter.moloco.RewardedFactory,
        metadata = io.cloudx.adapter.moloco.MetadataProvider,
    ),
    NetworkAdapters(
        AdNetwork.Pangle,
        native = io.cloudx.adapter.pangle.NativeFactory,
        metadata = io.cloudx.adapter.pangle.MetadataProvider,
    ),
    NetworkAdapters(
        AdNetwork.Vungle,
        interstitial = io.cloudx.adapter.vungle.InterstitialFactory,
        native = io.cloudx.adapter.vungle.NativeFactory,
        metadata = io.cloudx.adapter.vungle.MetadataProvider,
    ),
)

/** The core's look-up of adapters by network, built from [installedAdapters]. */
internal class AdapterFactories(adapters: List<NetworkAdapters> = installedAdapters) {
    // From installedAdapters, MobileFuse, Pangle and Vungle have no initializer, so this map holds
    // five networks. The init code skips any configured network that is missing here.
    val initializers: Map<AdNetwork, CloudXAdapterInitializer> = adapters.roles { it.initializer }
    val interstitials: Map<AdNetwork, CloudXInterstitialAdapterFactory> = adapters.roles { it.interstitial }
    val rewardedAds: Map<AdNetwork, CloudXRewardedAdapterFactory> = adapters.roles { it.rewarded }
    // Only GoogleWaterfall and Mintegral provide app-open factories, so this map has two entries.
    val appOpens: Map<AdNetwork, CloudXAppOpenAdapterFactory> = adapters.roles { it.appOpen }
    // Only GoogleWaterfall provides a banner factory, so this map has a single entry.
    val banners: Map<AdNetwork, CloudXAdViewAdapterFactory> = adapters.roles { it.banner }
    val nativeAds: Map<AdNetwork, CloudXNativeAdAdapterFactory> = adapters.roles { it.native }
    // Only MobileFuse provides a privacy handler, so this map has one entry.
    val privacyHandlers: Map<AdNetwork, CloudXAdapterPrivacyHandler> = adapters.roles { it.privacyHandler }
    // Every installed entry provides metadata, so all eight networks appear here.
    val metadata: Map<AdNetwork, CloudXAdapterMetadataProvider> = adapters.roles { it.metadata }

    /** Every network with at least one role here. */
    val networks: Set<AdNetwork> = adapters.map { it.network }.toSet()

    /** The SDK's renderer, which draws CloudX's own bids. */
    val renderer: RendererFactories = RendererFactories()

    private companion object {
        // Builds a network-to-role map, dropping the entries whose role is null. Because toMap
        // keeps the last value for a repeated key, a network listed twice would keep only the
        // later entry's role.
        fun <T : Any> List<NetworkAdapters>.roles(role: (NetworkAdapters) -> T?): Map<AdNetwork, T> =
            mapNotNull { a -> role(a)?.let { a.network to it } }.toMap()
    }
}

/** Whether [network]'s metadata lists app-open among its formats. */
internal fun AdapterFactories.supportsAppOpen(network: AdNetwork): Boolean =
    metadata[network]?.getExtras()?.getStringArrayList("supportedAdFormats")
        ?.contains(CloudXAdapterAdFormat.APP_OPEN.name) == true
