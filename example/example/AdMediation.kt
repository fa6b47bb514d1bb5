package example

import cloudx.adservice.CloudXAdService
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer

/** C1: the ad mediation SDK initialized against the ad-service stand-in, once with a blank key. */
@Suppress("DEPRECATION")
fun adMediation() {
    println("== ad mediation SDK: CloudX.initialize (C1)")
    CloudXAdService(
        adUnits = listOf(
            CloudXAdService.AdUnit("interstitial-main", "INTERSTITIAL"),
            CloudXAdService.AdUnit("rewarded-main", "REWARDED", reward = "coins" to 10),
        ),
        networks = listOf("cloudx"),
    ).use { service ->
        CXDebugConfig.initServer = CXInitServer.Custom(service.initUrl)
        val context = UnityPlayer.currentActivity
        for (key in listOf("", "example-app-key")) {
            var answered = false
            CloudX.initialize(context, CloudXInitializationConfiguration(key), object : CloudXInitializationListener {
                override fun onInitialized(configuration: CloudXInitializationConfiguration) {
                    println("onInitialized(appKey=${configuration.appKey})")
                    answered = true
                }

                override fun onInitializationFailed(error: CloudXError) {
                    println("onInitializationFailed(${error.formattedMessage})")
                    answered = true
                }
            })
            val deadline = System.currentTimeMillis() + 30_000
            while (!answered && System.currentTimeMillis() < deadline) {
                idle()
                Thread.sleep(20)
            }
            if (!answered) println("no answer for key \"$key\"")
        }
        println("ad service received: " + service.received.joinToString { it.path })
        CloudX.deinitialize()
    }
}
