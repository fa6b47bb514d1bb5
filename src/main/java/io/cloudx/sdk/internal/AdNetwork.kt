package io.cloudx.sdk.internal

/**
 * An ad network the SDK bids with; [networkName] is its name in the config and in bid requests.
 */
enum class AdNetwork(val networkName: String) {
    CloudX("cloudx"),
    AppLovin("applovin"),
    AppLovinWaterfall("applovin_waterfall"),
    GoogleWaterfall("google_waterfall"),
    GoogleAdManager("google_ad_manager"),
    DigitalTurbine("digitalturbine"),
    InMobi("inmobi"),
    Meta("meta"),
    Mintegral("mintegral"),
    MobileFuse("mobilefuse"),
    Moloco("moloco"),
    Pangle("pangle"),
    UnityAds("unityads"),
    Verve("verve"),
    Vungle("vungle"),
    Unknown("unknown");

    companion object {
        /** The network of a config or bid name; [Unknown] for a name the SDK has no entry for. */
        fun fromNetworkName(name: String?): AdNetwork =
            entries.firstOrNull { it.networkName.equals(name, ignoreCase = true) } ?: Unknown
    }
}

/** The network's name in a bid request. */
internal fun AdNetwork.toBidRequestString(): String = networkName
