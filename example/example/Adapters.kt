/*
 * Runs one ad unit per third-party network through CloudX. serveThrough builds an ad service
 * offering only that network, with its init data and adapter extras, initializes CloudX against
 * it, then loads and shows an interstitial or rewarded ad. Every callback goes through heard,
 * which prints it and stores it in last. The local waitFor polls last, so each step waits for the
 * callback named next or stops early on any message containing Failed. Dismissing the latest
 * dialog ends the show.
 */
package example

import cloudx.adservice.CloudXAdService
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import org.robolectric.shadows.ShadowDialog

/**
 * An InMobi interstitial and a Moloco rewarded ad through CloudX's entry, each network picked by
 * the ad-service stand-in's auction and served by its adapter over the network SDK's stand-in. Every
 * callback is printed; the viewer closing the stand-in ad screen ends each show.
 */
@Suppress("DEPRECATION")
fun adMediationAdapters() {
    println("== ad mediation SDK: network adapters (InMobi interstitial, Moloco rewarded)")
    serveThrough("inmobi", "INTERSTITIAL", mapOf("accountId" to "example-account", "tp" to "c_cloudx"), mapOf("placement_id" to "1234567890"))
    serveThrough("moloco", "REWARDED", mapOf("appKey" to "example-app-key"), mapOf("placement_id" to "moloco-rewarded-1"))
}

@Suppress("DEPRECATION")
private fun serveThrough(network: String, type: String, initData: Map<String, String>, extras: Map<String, String>) {
    // Unit id from network and lowercased type; for example inmobi and INTERSTITIAL give
    // inmobi-interstitial.
    val unit = "$network-${type.lowercase()}"
    val activity = UnityPlayer.currentActivity
    var last = ""
    // Wraps the top-level waitFor with a 20-second cap; the contains check matches
    // onInitializationFailed, onAdLoadFailed and onAdDisplayFailed alike.
    fun waitFor(what: String) = waitFor(20_000) { last.startsWith(what) || last.contains("Failed") }
    fun heard(line: String) {
        println("$unit: $line")
        last = line
    }
    CloudXAdService(
        adUnits = listOf(CloudXAdService.AdUnit(unit, type, reward = "coins" to 10)),
        networks = listOf(network),
        initData = mapOf(network to initData),
        adapterExtras = mapOf(network to extras),
    ).use { service ->
        CXDebugConfig.initServer = CXInitServer.Custom(service.initUrl)
        CloudX.initialize(activity, CloudXInitializationConfiguration("example-key-$unit"), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXInitializationConfiguration) = heard("onInitialized")
            override fun onInitializationFailed(error: CloudXError) = heard("onInitializationFailed(${error.formattedMessage})")
        })
        // The Boolean from waitFor is ignored, so each later step runs even after a timeout.
        waitFor("onInitialized")
        val listener = object : CloudXRewardedListener {
            override fun onAdLoaded(ad: CloudXAd) = heard("onAdLoaded(network=${ad.networkName})")
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = heard("onAdLoadFailed(${error.formattedMessage})")
            override fun onAdDisplayed(ad: CloudXAd) = heard("onAdDisplayed(placement=${ad.placement})")
            override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = heard("onAdDisplayFailed(${error.formattedMessage})")
            override fun onAdClicked(ad: CloudXAd) = heard("onAdClicked")
            override fun onAdHidden(ad: CloudXAd) = heard("onAdHidden")
            override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) = heard("onUserRewarded($reward)")
        }
        // One CloudXRewardedListener object is assigned whichever kind of ad is created.
        val ad: CloudXFullscreenAd<*> = if (type == "REWARDED") {
            CloudX.createRewardedAd(activity, unit).also { it.listener = listener }
        } else {
            CloudX.createInterstitialAd(activity, unit).also { it.listener = listener }
        }
        ad.load()
        waitFor("onAdLoaded")
        println("$unit: isAdReady = ${ad.isAdReady()}")
        ad.show(activity, "level-end", null)
        waitFor("onAdDisplayed")
        // The ad screen is taken to be the most recent dialog; with none, the safe call skips
        // dismiss and the wait for onAdHidden runs to its cap.
        ShadowDialog.getLatestDialog()?.dismiss()
        waitFor("onAdHidden")
        ad.destroy()
        CloudX.deinitialize()
    }
}
