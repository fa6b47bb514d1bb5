/*
 * Initializes CloudX twice on the player's Activity against the ad service, which offers an
 * interstitial and a rewarded unit, using two app keys. It then prints the request paths the
 * service received, deinitializes, and lets use close the service.
 */
package example

import cloudx.adservice.CloudXAdService
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer

/** The ad mediation SDK initialized against the ad-service stand-in, once with a blank key. */
@Suppress("DEPRECATION")
fun adMediation() {
    println("== ad mediation SDK: CloudX.initialize")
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
            // initializeCloudX returns false only when neither callback arrives within waitFor's
            // 30-second default.
            if (!initializeCloudX(context, key)) println("no answer for key \"$key\"")
        }
        println("ad service received: " + service.received.joinToString { it.path })
        CloudX.deinitialize()
    }
}
