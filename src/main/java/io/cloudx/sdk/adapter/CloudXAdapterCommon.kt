package io.cloudx.sdk.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger

/** The thread an adapter's load or show must run on. */
enum class CloudXAdapterThreadRequirement { MAIN, BACKGROUND, ANY }

/** The formats an adapter declares in its metadata's "supportedAdFormats". */
enum class CloudXAdapterAdFormat {
    BANNER, MREC, INTERSTITIAL, REWARDED, APP_OPEN, NATIVE, NATIVE_BANNER, NATIVE_MREC;

    companion object {
        fun names(vararg formats: CloudXAdapterAdFormat): ArrayList<String> = formats.mapTo(ArrayList()) { it.name }
    }
}

/** Describes an adapter to the SDK: its version, its network SDK's and the formats it serves. */
abstract class CloudXAdapterMetadataProvider {
    abstract val adapterVersion: String
    abstract val networkSdkVersion: String
    abstract val minimumSdkVersion: String
    abstract val minimumSdkVersionCode: Int
    abstract val adapterApiVersion: Int
    open fun getExtras(): Bundle = Bundle.EMPTY
}

/** Starts an ad network's SDK once, before its adapters load. */
abstract class CloudXAdapterInitializer {
    open val initThreadRequirement: CloudXAdapterThreadRequirement get() = CloudXAdapterThreadRequirement.MAIN
    abstract fun initialize(params: CloudXAdapterInitParams)
}

interface CloudXAdapterInitListener {
    fun onInitialized()
    fun onInitializationFailed(error: CloudXError)
}

interface CloudXAdapterInitParams {
    val context: Context
    val serverExtras: Bundle
    val testMode: Boolean
    val listener: CloudXAdapterInitListener
    val logger: CloudXLogger
}

interface CloudXAdapterBidExtrasListener {
    fun onExtrasProvided(extras: Bundle)
    fun onExtrasProvided(extras: Map<String, String?>)
    fun onExtrasProvisionFailed(error: CloudXError)
}

interface CloudXAdapterBidExtrasParams {
    val context: Context
    val adUnitId: String
    val format: CloudXAdFormat
    val serverExtras: Bundle
    val listener: CloudXAdapterBidExtrasListener
    val logger: CloudXLogger
}

/** The publisher's privacy choices as the adapters get them; null where not set. */
data class CloudXAdapterPrivacySettings(
    val hasUserConsent: Boolean? = null,
    val isAgeRestrictedUser: Boolean? = null,
    val manualIsDoNotSell: Boolean? = null,
)

interface CloudXAdapterPrivacyParams {
    val context: Context
    val settings: CloudXAdapterPrivacySettings
    val logger: CloudXLogger
}

/** Hands the publisher's privacy choices to an ad network's SDK. */
abstract class CloudXAdapterPrivacyHandler {
    abstract fun updatePrivacySettings(params: CloudXAdapterPrivacyParams)
}

interface CloudXAdapterLoadParams {
    /** Asks the SDK whether the adapter may start its network request now. */
    fun tryStartNetworkRequest(): Boolean
}

interface CloudXAdapterShowParams {
    val activity: Activity
}

/** What every per-ad params object carries. */
interface CloudXAdapterAdParams {
    val context: Context
    val adUnitId: String
    /** The bid's ad markup. */
    val adm: String
    val serverExtras: Bundle
    val localExtras: Map<String, Any?>
    val logger: CloudXLogger
    val sdkVersion: String
}

/** An adapter for one loaded ad: load it, then show it (full-screen) or hand on its view. */
abstract class CloudXAdapter : io.cloudx.sdk.CloudXDestroyable {
    open val loadThreadRequirement: CloudXAdapterThreadRequirement get() = CloudXAdapterThreadRequirement.MAIN
    open val showThreadRequirement: CloudXAdapterThreadRequirement get() = CloudXAdapterThreadRequirement.MAIN
    abstract fun load(params: CloudXAdapterLoadParams)
}

/** The callbacks that full-screen adapters share; [extraInfo] carries what the network adds. */
interface CloudXFullscreenAdapterListener {
    fun onAdLoaded(extraInfo: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
    fun onAdError(error: CloudXError, extraInfo: Bundle? = null)
}

/** A full-screen adapter. */
abstract class CloudXFullscreenAdapter : CloudXAdapter() {
    abstract fun show(params: CloudXAdapterShowParams)
    abstract fun isAdReady(): Boolean
}
