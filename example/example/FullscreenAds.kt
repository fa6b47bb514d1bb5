/*
 * Loads and shows an interstitial, a rewarded and an app-open ad through one listener against the
 * ad service. play clears the shared heard list, loads, and waits for any callback starting with
 * onAdLoad, which covers both loaded and failed. A unit that is not ready afterwards ends there. A
 * ready ad is shown, clicked and closed through the renderer object, and readiness is printed
 * again after onAdHidden. The interstitial is played twice, the second time with the service set
 * to no fill.
 */
package example

import cloudx.adservice.CloudXAdService
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.renderer.RendererStandIn
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer

/**
 * An interstitial (and a load with no fill once), a rewarded and an app-open ad, loaded
 * and shown against the ad-service stand-in; the renderer stand-in clicks and closes each shown ad.
 */
@Suppress("DEPRECATION")
fun fullscreenAds() {
    println("== ad mediation SDK: interstitial, rewarded and app-open ads")
    CloudXAdService(
        adUnits = listOf(
            CloudXAdService.AdUnit("interstitial-main", "INTERSTITIAL"),
            CloudXAdService.AdUnit("rewarded-main", "REWARDED", reward = "coins" to 10),
            CloudXAdService.AdUnit("app-open-main", "APP_OPEN"),
        ),
        networks = listOf("cloudx"),
    ).use { service ->
        CXDebugConfig.initServer = CXInitServer.Custom(service.initUrl)
        val activity = UnityPlayer.currentActivity
        initializeCloudX(activity, "example-fullscreen-key")

        val heard = mutableListOf<String>()
        // One object implementing both listener interfaces serves all three ad kinds.
        val listener = object : CloudXRewardedListener, CloudXAppOpenListener {
            fun say(line: String) = println(line).also { heard += line }
            override fun onAdLoaded(ad: CloudXAd) = say("onAdLoaded(${ad.adUnitId}, ${ad.networkName}, revenue=${ad.revenue})")
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = say("onAdLoadFailed($adUnitId, ${error.formattedMessage})")
            override fun onAdDisplayed(ad: CloudXAd) = say("onAdDisplayed(${ad.adUnitId}, placement=${ad.placement})")
            override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = say("onAdDisplayFailed(${ad.adUnitId}, ${error.formattedMessage})")
            override fun onAdClicked(ad: CloudXAd) = say("onAdClicked(${ad.adUnitId})")
            override fun onAdHidden(ad: CloudXAd) = say("onAdHidden(${ad.adUnitId})")
            override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) = say("onUserRewarded(${ad.adUnitId}, ${reward.label} x${reward.amount})")
        }

        fun play(name: String, ad: CloudXFullscreenAd<*>) {
            println("-- $name")
            ad.revenueListener = CloudXAdRevenueListener { println("onAdRevenuePaid(${it.adUnitId}, ${it.revenue})") }
            // Cleared per play so the waits match only this ad's callbacks; otherwise an earlier
            // onAdLoaded would end the next wait at once.
            heard.clear()
            ad.load()
            // The onAdLoad prefix matches onAdLoaded and onAdLoadFailed; the onAdDisplay prefix
            // below likewise matches both display outcomes.
            waitFor { heard.any { it.startsWith("onAdLoad") } }
            println("isAdReady() = ${ad.isAdReady()}")
            // Returns before showing when no ad is ready, as after a failed load.
            if (!ad.isAdReady()) return
            ad.show(activity, "main-menu", null)
            waitFor { heard.any { it.startsWith("onAdDisplay") } }
            // The renderer object clicks the shown ad, then closes it; the wait that follows ends
            // on onAdHidden.
            RendererStandIn.click()
            RendererStandIn.close()
            waitFor { heard.any { it.startsWith("onAdHidden") } }
            println("isAdReady() after the show = ${ad.isAdReady()}")
        }

        val interstitial = CloudX.createInterstitialAd(activity, "interstitial-main").apply { this.listener = listener }
        play("interstitial", interstitial)
        service.noFill = true
        play("interstitial, no fill", interstitial)
        // Reset right after the no-fill round, so the rewarded and app-open rounds are served
        // again.
        service.noFill = false
        play("rewarded", CloudX.createRewardedAd(activity, "rewarded-main").apply { this.listener = listener })
        play("app open", CloudX.createAppOpenAd(activity, "app-open-main").apply { this.listener = listener })
        println("ad service received: " + service.received.joinToString { it.path })
        CloudX.deinitialize()
    }
}
