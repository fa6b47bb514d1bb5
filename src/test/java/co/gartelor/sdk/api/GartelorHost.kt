package co.gartelor.sdk.api

import android.app.Activity
import android.content.pm.ApplicationInfo
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import standin.gartelor.RewardsBackend
import java.util.concurrent.CopyOnWriteArrayList

/** An app around Gartelor for the tests: its callbacks recorded, the main looper run while waiting. */
internal class GartelorHost(debugBuild: Boolean = true) {
    val answers = CopyOnWriteArrayList<String>()
    val backend = RewardsBackend(KEY)
    val game: ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()

    init {
        val info = game.get().applicationInfo
        info.flags = if (debugBuild) info.flags or ApplicationInfo.FLAG_DEBUGGABLE else info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        Gartelor.onStatusChanged = { answers += "status $it" }
        Gartelor.onError = { answers += "error $it" }
        Gartelor.onLinkCompleted = { answers += "linkCompleted $it" }
        Gartelor.onScreenPresented = { answers += "presented $it" }
        Gartelor.onScreenDismissed = { screen, result -> answers += "dismissed $screen $result" }
        Gartelor.onNotifications = { answers += "notifications $it" }
        Gartelor.onInGameRewardGrantRequested = { answers += "grant $it" }
        Gartelor.onBalanceChanged = { answers += "balance $it" }
    }

    fun config(interval: Int = 30) =
        GartelorConfig(KEY, accountId = "player-1", notificationsPollingIntervalSec = interval, backend = GartelorBackend.custom(backend.url))

    fun pump() {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }

    /** Waits for an answer containing [text], failing after [timeoutMs]. */
    fun await(text: String, timeoutMs: Long = 15_000): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            answers.firstOrNull { text in it }?.let { return it }
            pump()
        }
        fail("no answer with \"$text\" in $answers")
        error("unreachable")
    }

    /** Runs an SDK call off the main thread; screens return when closed, so [wait] may be false. */
    @OptIn(DelicateCoroutinesApi::class)
    fun call(wait: Boolean = true, block: suspend () -> Unit) {
        val job = GlobalScope.launch(Dispatchers.Default) { block() }
        while (wait && !job.isCompleted) pump()
    }

    /** Inits against the backend (a new config each time, so an earlier core is replaced). */
    fun init(expected: String = "status ") {
        Gartelor.init(game.get(), config(), GartelorLogger.NoOp)
        await(expected)
    }

    companion object {
        const val KEY = "test-integration-key"
    }
}
