package io.cloudx.sdk.mediator

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement

/** What a publisher's external mediator is handed. */
interface CloudXMediatorParams {
    val context: Context
    val serverExtras: Bundle
    val localExtras: Map<String, Any?>
    val logger: CloudXLogger
    val sdkVersion: String
    val sdkVersionCode: Int
}

/** The least revenue a mediator's fill must bring, in USD per impression. */
data class CloudXMediatorFloor(val revenuePerImpressionUsd: Double)

class CloudXMediatorLoadParams(val floor: CloudXMediatorFloor?)

class CloudXMediatorShowParams(val activity: Activity?, val placement: String?, val customData: String?)

/** What a mediator tells of the ad it loaded. */
data class CloudXMediatorAdInfo(
    val networkName: String,
    val networkPlacement: String? = null,
    val revenue: Double = 0.0,
    val creativeId: String? = null,
    val revenuePrecision: String? = null,
)

interface CloudXInterstitialMediatorListener {
    fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdLoadFailed(error: CloudXError, extras: Bundle)
    fun onAdInfoChanged(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle)
    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle)
    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)
}

/** A publisher's interstitial mediator that the SDK runs as one step of its load plan. */
abstract class CloudXInterstitialMediator {
    var listener: CloudXInterstitialMediatorListener? = null
    open val loadThreadRequirement: CloudXAdapterThreadRequirement get() = CloudXAdapterThreadRequirement.MAIN
    open val showThreadRequirement: CloudXAdapterThreadRequirement get() = CloudXAdapterThreadRequirement.MAIN
    abstract fun load(params: CloudXMediatorLoadParams)
    abstract fun show(params: CloudXMediatorShowParams)
    abstract fun isAdReady(): Boolean
    abstract fun destroy()
}
