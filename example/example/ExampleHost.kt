package example

import android.app.Activity
import com.unity3d.player.UnityPlayer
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

fun main() {
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
