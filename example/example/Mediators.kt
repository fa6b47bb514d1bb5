/*
 * Runs an interstitial unit whose load plan lists EXTERNAL_MEDIATOR before CLOUDX_AUCTION, with
 * the app's HouseAdsMediator registered under house. The registered factory creates the mediator
 * and also stores it in mediator, so the run can click and close it. HouseAdsMediator answers load
 * at once with a fixed ad info and tracks readiness in loaded. After the show, the run waits for
 * the service's telemetry on orchestration start, mediator attempt and selection, prints it, and
 * unregisters the mediators after deinit.
 */
package example

import android.os.Bundle
import cloudx.adservice.CloudXAdService
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import io.cloudx.sdk.mediator.CloudXInterstitialMediator
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorShowParams

/** The app's part: a mediator of its own that fills from its house ads and plays the user on [click] and [close]. */
private class HouseAdsMediator : CloudXInterstitialMediator() {
    /**
     * Fixed info sent with every callback, revenue 0.2.
     */
    private val info = CloudXMediatorAdInfo("house-ads", "house-interstitial", revenue = 0.2)
    /**
     * True from load until show or destroy; isAdReady answers it, so one load allows one show.
     */
    private var loaded = false

    override fun load(params: CloudXMediatorLoadParams) {
        println("mediator: load(floor=${params.floor})")
        loaded = true
        // The safe call means that with no listener set, the load is silent but still marks the ad
        // ready.
        listener?.onAdLoaded(info, Bundle())
    }

    override fun show(params: CloudXMediatorShowParams) {
        println("mediator: show(placement=${params.placement})")
        // Cleared before the callbacks, so a readiness check made from onAdDisplayed already sees
        // the ad as used.
        loaded = false
        listener?.onAdDisplayed(info, Bundle())
        listener?.onAdImpression(info, Bundle())
    }

    /**
     * Called by the run in place of a user; close reports onAdHidden.
     */
    fun click() = listener?.onAdClicked(info, Bundle())

    fun close() = listener?.onAdHidden(info, Bundle())

    override fun isAdReady() = loaded

    override fun destroy() {
        loaded = false
    }
}

/** A unit whose load plan runs the app's mediator first fills through it; its callbacks and the orchestration telemetry. */
@Suppress("DEPRECATION")
fun publisherMediator() {
    println("== ad mediation SDK: CloudX.setInterstitialMediators, a load plan's mediator step")
    CloudXAdService(
        adUnits = listOf(CloudXAdService.AdUnit("interstitial-mediated", "INTERSTITIAL", loadPlan = listOf("EXTERNAL_MEDIATOR", "CLOUDX_AUCTION"))),
        networks = listOf("cloudx"),
        mediators = listOf("house"),
    ).use { service ->
        CXDebugConfig.initServer = CXInitServer.Custom(service.initUrl)
        val activity = UnityPlayer.currentActivity
        var mediator: HouseAdsMediator? = null
        // The factory keeps the created instance in mediator; if it is never called, mediator
        // stays null and the safe click and close calls below do nothing.
        CloudX.setInterstitialMediators(mapOf("house" to { HouseAdsMediator().also { mediator = it } }))
        initializeCloudX(activity, "example-mediator-key")
        val heard = mutableListOf<String>()
        val ad = CloudX.createInterstitialAd(activity, "interstitial-mediated")
        ad.listener = object : CloudXFullscreenAdListener {
            fun say(line: String) = println(line).also { heard += line }
            override fun onAdLoaded(ad: CloudXAd) = say("onAdLoaded(${ad.adUnitId}, ${ad.networkName}, revenue=${ad.revenue})")
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = say("onAdLoadFailed($adUnitId, ${error.formattedMessage})")
            override fun onAdDisplayed(ad: CloudXAd) = say("onAdDisplayed(${ad.adUnitId}, placement=${ad.placement})")
            override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = say("onAdDisplayFailed(${ad.adUnitId}, ${error.formattedMessage})")
            override fun onAdClicked(ad: CloudXAd) = say("onAdClicked(${ad.adUnitId})")
            override fun onAdHidden(ad: CloudXAd) = say("onAdHidden(${ad.adUnitId})")
        }
        ad.load()
        waitFor { heard.any { it.startsWith("onAdLoad") } }
        println("isAdReady() = ${ad.isAdReady()}")
        if (ad.isAdReady()) {
            ad.show(activity, "shop", null)
            waitFor { heard.any { it.startsWith("onAdDisplay") } }
            mediator?.click()
            mediator?.close()
            waitFor { heard.any { it.startsWith("onAdHidden") } }
        }
        val kinds = listOf("orchestrationstart", "mediatorattempt", "orchestratorselection")
        // Each kind needs at least one body at its path, such as /telemetry/mediatorattempt; after
        // the 30-second default the loop prints whatever arrived.
        waitFor { kinds.all { service.bodies("/telemetry/$it").isNotEmpty() } }
        for (kind in kinds) println("/telemetry/$kind: ${service.bodies("/telemetry/$kind")}")
        println("ad service received: " + service.received.joinToString { it.path })
        CloudX.deinitialize()
        // An empty map, so the demos that run after this one get no house mediator.
        CloudX.setInterstitialMediators(emptyMap())
    }
}
