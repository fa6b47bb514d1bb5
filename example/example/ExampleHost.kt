package example

import android.app.Activity
import android.content.Context
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowLog
import kotlin.system.exitProcess

/**
 * Does the Unity player's part: an Activity stands for the player's, each plug-in entry is called
 * the way the game's C# calls it, and every answer that comes back is printed. Robolectric is the
 * Android host, so the run goes through JUnit; it is no test (run with the README's command).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        UnityPlayer.listener = UnityPlayer.MessageListener { gameObject, method, message ->
            println("UnitySendMessage($gameObject, $method, $message)")
        }
        reviewPlugin()
        requestModels()
        // rewards SDK
        rewardsBridge()

        // ad mediation SDK
        adMediation()
        fullscreenAds()
        publisherMediator()
        adViews()
        adMediationAdapters()
        mediationDebugger()

        // consent SDK
        consentSdk()
        consentViews()

    }
}

/** Lets queued main-thread work run, as the player's loop would. */
fun idle() = ShadowLooper.idleMainLooper()

/** Lets the main looper run until [done] answers true or [timeoutMs] passes; answers [done]. */
fun waitFor(timeoutMs: Long = 30_000, done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < deadline) {
        idle()
        Thread.sleep(20)
    }
    return done()
}

/** Initializes CloudX with [appKey] as the game does, prints its answer and waits for it; false without one. */
fun initializeCloudX(context: Context, appKey: String): Boolean {
    var answered = false
    CloudX.initialize(context, CloudXInitializationConfiguration(appKey), object : CloudXInitializationListener {
        override fun onInitialized(configuration: CloudXInitializationConfiguration) {
            println("onInitialized(appKey=${configuration.appKey})")
            answered = true
        }

        override fun onInitializationFailed(error: CloudXError) {
            println("onInitializationFailed(${error.formattedMessage})")
            answered = true
        }
    })
    return waitFor { answered }
}

fun main() {
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
