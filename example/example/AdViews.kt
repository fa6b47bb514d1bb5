/*
 * Exercises banner, MREC and native units against the ad service after initializing CloudX on the
 * player's Activity, whose content becomes a vertical column. Each banner-type view is added,
 * loaded and clicked. Main-looper time then moves 30 s ahead to catch one refresh, and 60 s more
 * after stopAutoRefresh to see whether another follows. A per-unit loads counter, bumped by both
 * load callbacks, drives each wait. The native loader's loaded callback builds the app's views
 * inside a native ad view and clicks its call-to-action, and either native callback sets
 * nativeDone to end the wait.
 */
package example

import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import cloudx.adservice.CloudXAdService
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/**
 * A banner and an MREC ad view in the host Activity (load, refresh, stop), and a native
 * ad rendered into a native ad view, against the ad-service stand-in; every callback is printed.
 */
fun adViews() {
    println("== ad mediation SDK: banner, MREC and native ads")
    CloudXAdService(
        adUnits = listOf(
            CloudXAdService.AdUnit("banner-main", "BANNER"),
            CloudXAdService.AdUnit("mrec-main", "MREC"),
            CloudXAdService.AdUnit("native-main", "NATIVE"),
        ),
        networks = listOf("cloudx"),
    ).use { service ->
        CXDebugConfig.initServer = CXInitServer.Custom(service.initUrl)
        val activity = UnityPlayer.currentActivity
        initializeCloudX(activity, "example-ad-views-key")

        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(column)
        for (unit in listOf("banner-main", "mrec-main")) {
            // Counts loaded and failed loads alike, so a failure still moves the waits below
            // along; it starts at 0 for each unit because it is declared inside the loop.
            var loads = 0
            val adView = CloudXAdView(activity, unit)
            adView.listener = object : CloudXAdViewListener {
                override fun onAdLoaded(ad: CloudXAd) = println("$unit onAdLoaded(${ad.networkName}, ${ad.adFormat})").also { loads++ }
                override fun onAdLoadFailed(adUnitId: String, error: CloudXError) =
                    println("$unit onAdLoadFailed($adUnitId, ${error.formattedMessage})").also { loads++ }
                override fun onAdDisplayed(ad: CloudXAd) = println("$unit onAdDisplayed(${ad.networkName})")
                override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = println("$unit onAdDisplayFailed(${error.formattedMessage})")
                override fun onAdClicked(ad: CloudXAd) = println("$unit onAdClicked")
                override fun onAdExpanded(ad: CloudXAd) = println("$unit onAdExpanded")
                override fun onAdCollapsed(ad: CloudXAd) = println("$unit onAdCollapsed")
            }
            column.addView(adView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            adView.load()
            // The first load takes loads from 0 to 1.
            waitFor { loads == 1 }
            idle()
            println("$unit shows ${adView.childCount} ad view(s); a click on it:")
            // getChildAt answers null when the view has no child, and the safe call then skips the
            // click.
            adView.getChildAt(0)?.performClick()
            idle()
            // Advancing the main looper's clock by 30 s lets timers due in that span fire; the
            // wait after it looks for the refresh load that takes loads to 2.
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
            waitFor { loads == 2 }
            println("$unit refreshed after 30 s: $loads loads")
            adView.stopAutoRefresh()
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
            // A 2-second cap, since here the condition is meant to stay false; the loop runs out
            // and the printed count shows whether a third load came.
            waitFor(2_000) { loads > 2 }
            println("$unit auto-refresh stopped: $loads loads after another 60 s")
            adView.destroy()
        }

        var nativeDone = false
        val loader = CloudXNativeAdLoader(activity, "native-main")
        loader.listener = object : CloudXNativeAdListener {
            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, ad: CloudXAd) {
                println("onNativeAdLoaded(${ad.networkName}: title=${nativeAd.title}, body=${nativeAd.body}, cta=${nativeAd.callToAction})")
                // The app's own views inside a native ad view.
                val nativeAdView = CloudXNativeAdView(activity)
                val title = TextView(activity).apply { text = nativeAd.title }
                val cta = Button(activity).apply { text = nativeAd.callToAction }
                nativeAdView.addView(LinearLayout(activity).apply { addView(title); addView(cta) })
                // The button is both the call-to-action view and one of the views handed to
                // prepareForInteraction, whose answer is printed before the click.
                nativeAdView.callToActionView = cta
                column.addView(nativeAdView)
                println("prepareForInteraction -> ${nativeAd.prepareForInteraction(listOf(title, cta), nativeAdView)}")
                cta.performClick()
                // Set on either outcome, so the wait after load ends on success or failure.
                nativeDone = true
            }

            override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) {
                println("onNativeAdLoadFailed($adUnitId, ${error.formattedMessage})")
                nativeDone = true
            }

            override fun onNativeAdImpression(ad: CloudXAd) = println("onNativeAdImpression(${ad.networkName})")
            override fun onNativeAdClicked(ad: CloudXAd) = println("onNativeAdClicked(${ad.networkName})")
            override fun onNativeAdExpired(ad: CloudXAd) = println("onNativeAdExpired(${ad.networkName})")
        }
        loader.load()
        waitFor { nativeDone }
        // Runs what the click queued before the loader is destroyed.
        ShadowLooper.idleMainLooper()
        loader.destroy()
        println("ad service received: " + service.received.joinToString { it.path })
        CloudX.deinitialize()
    }
}
