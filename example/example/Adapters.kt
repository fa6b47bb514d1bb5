package example

import android.os.Bundle
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXFullscreenAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams
import org.robolectric.shadows.ShadowDialog

/**
 * Two networks' adapters (InMobi interstitial, Moloco rewarded) over their SDKs' stand-ins: each
 * network's initializer, then a load and a show through its factory's adapter, with every callback
 * printed. The viewer closing the stand-in ad screen ends each show.
 */
fun adMediationAdapters() {
    println("== ad mediation SDK: network adapters (InMobi interstitial, Moloco rewarded)")
    val activity = UnityPlayer.currentActivity
    val logger = object : CloudXLogger {
        override fun v(message: String, throwable: Throwable?) {}
        override fun d(message: String, throwable: Throwable?) {}
        override fun i(message: String, throwable: Throwable?) = println("  log: $message")
        override fun w(message: String, throwable: Throwable?) = println("  log (warn): $message")
        override fun e(message: String, throwable: Throwable?) = println("  log (error): $message")
    }

    fun initialize(network: String, initializer: CloudXAdapterInitializer, extras: Bundle) {
        initializer.initialize(object : CloudXAdapterInitParams {
            override val context = activity.applicationContext
            override val serverExtras = extras
            override val testMode = true
            override val logger = logger
            override val listener = object : CloudXAdapterInitListener {
                override fun onInitialized() = println("$network initializer: onInitialized")
                override fun onInitializationFailed(error: CloudXError) = println("$network initializer: onInitializationFailed($error)")
            }
        })
        idle()
    }

    fun loadAndShow(network: String, adapter: CloudXFullscreenAdapter) {
        adapter.load(object : CloudXAdapterLoadParams {
            override fun tryStartNetworkRequest() = true
        })
        idle()
        println("$network isAdReady: ${adapter.isAdReady()}")
        adapter.show(object : CloudXAdapterShowParams {
            override val activity = activity
        })
        idle()
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()
        idle()
        adapter.destroy()
    }

    open class Printing(val network: String) {
        fun onAdLoaded(extraInfo: Bundle?) = println("$network: onAdLoaded(${extraInfo?.let { b -> b.keySet().associateWith { b.get(it) } }})")
        fun onAdDisplayed(extraInfo: Bundle?) = println("$network: onAdDisplayed")
        fun onAdImpression(extraInfo: Bundle?) = println("$network: onAdImpression")
        fun onAdClicked(extraInfo: Bundle?) = println("$network: onAdClicked")
        fun onAdHidden(extraInfo: Bundle?) = println("$network: onAdHidden")
        fun onAdError(error: CloudXError, extraInfo: Bundle?) = println("$network: onAdError($error)")
    }

    initialize("InMobi", io.cloudx.adapter.inmobi.Initializer, Bundle().apply {
        putString("accountId", "example-account")
        putString("tp", "c_cloudx")
    })
    val inMobiListener = object : Printing("InMobi"), CloudXInterstitialAdapterListener {}
    loadAndShow("InMobi", io.cloudx.adapter.inmobi.InterstitialFactory.create(object : CloudXInterstitialAdapterParams {
        override val context = activity
        override val adUnitId = "example-interstitial"
        override val adm = "<inmobi bid markup>"
        override val serverExtras = Bundle().apply { putString("placement_id", "1234567890") }
        override val localExtras = emptyMap<String, Any?>()
        override val logger = logger
        override val sdkVersion = "4.12.0"
        override val listener = inMobiListener
    }))

    initialize("Moloco", io.cloudx.adapter.moloco.Initializer, Bundle().apply { putString("appKey", "example-app-key") })
    val molocoListener = object : Printing("Moloco"), CloudXRewardedAdapterListener {
        override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) = println("Moloco: onUserRewarded($reward)")
    }
    loadAndShow("Moloco", io.cloudx.adapter.moloco.RewardedFactory.create(object : CloudXRewardedAdapterParams {
        override val context = activity
        override val adUnitId = "example-rewarded"
        override val adm = "{\"moloco\":\"bid\"}"
        override val serverExtras = Bundle().apply { putString("placement_id", "moloco-rewarded-1") }
        override val localExtras = emptyMap<String, Any?>()
        override val logger = logger
        override val sdkVersion = "4.12.0"
        override val reward = CloudXReward("coins", 10)
        override val listener = molocoListener
    }))
}
