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
internal val installedAdapters: List<NetworkAdapters> = listOf()

/** The core's look-up of adapters by network, built from [installedAdapters]. */
internal class AdapterFactories(adapters: List<NetworkAdapters> = installedAdapters) {
    val initializers: Map<AdNetwork, CloudXAdapterInitializer> = adapters.roles { it.initializer }
    val interstitials: Map<AdNetwork, CloudXInterstitialAdapterFactory> = adapters.roles { it.interstitial }
    val rewardedAds: Map<AdNetwork, CloudXRewardedAdapterFactory> = adapters.roles { it.rewarded }
    val appOpens: Map<AdNetwork, CloudXAppOpenAdapterFactory> = adapters.roles { it.appOpen }
    val banners: Map<AdNetwork, CloudXAdViewAdapterFactory> = adapters.roles { it.banner }
    val nativeAds: Map<AdNetwork, CloudXNativeAdAdapterFactory> = adapters.roles { it.native }
    val privacyHandlers: Map<AdNetwork, CloudXAdapterPrivacyHandler> = adapters.roles { it.privacyHandler }
    val metadata: Map<AdNetwork, CloudXAdapterMetadataProvider> = adapters.roles { it.metadata }

    /** Every network with at least one role here. */
    val networks: Set<AdNetwork> = adapters.map { it.network }.toSet()

    /** The SDK's renderer, which draws CloudX's own bids. */
    val renderer: RendererFactories = RendererFactories()

    private companion object {
        fun <T : Any> List<NetworkAdapters>.roles(role: (NetworkAdapters) -> T?): Map<AdNetwork, T> =
            mapNotNull { a -> role(a)?.let { a.network to it } }.toMap()
    }
}

/** Whether [network]'s metadata lists app-open among its formats. */
internal fun AdapterFactories.supportsAppOpen(network: AdNetwork): Boolean =
    metadata[network]?.getExtras()?.getStringArrayList("supportedAdFormats")
        ?.contains(CloudXAdapterAdFormat.APP_OPEN.name) == true
