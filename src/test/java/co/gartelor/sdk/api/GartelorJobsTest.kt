/*
 * Runs the rewards jobs through the public Gartelor API against a GartelorHost, which holds the
 * game activity and a RewardsBackend and records what the SDK reports. Each test builds a host,
 * initializes it and waits for the status it expects. It then runs an API call inside host.call
 * and waits with host.await for the text of a callback, or checks the requests and events the
 * backend recorded. GartelorHost.closeAll runs after every test.
 */
package co.gartelor.sdk.api

import android.view.View
import co.gartelor.sdk.android.R
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** The rewards jobs through Gartelor against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class GartelorJobsTest {
    /**
     * JUnit runs this after each test, failed ones included, so hosts left open by a failed test
     * are also handed to closeAll.
     */
    @After
    fun tearDown() = GartelorHost.closeAll()

    @Test
    fun g1InitReportsTheBackendStatus() {
        val host = GartelorHost()
        host.init("status Eligible(canShowLink=true)")
        assertEquals(GartelorStatus.Eligible(canShowLink = true), Gartelor.status)
        // The integration key reaches the backend as a query parameter of the config request;
        // startsWith lets any further parameters follow it.
        assertTrue(host.backend.requests.any { it.startsWith("GET /fc-link-api/v1/link-account/config?integrationKey=${GartelorHost.KEY}") })
    }

    @Test
    fun g2LinkingInTheBrowserCompletesWhenTheGameReturns() {
        val host = GartelorHost()
        host.init("status Eligible")
        host.call { Gartelor.startLinking(host.game.get(), GartelorPlacementType.BANNER) }
        // Robolectric records the started intent instead of opening a browser, so its data is the
        // URL the SDK would open; sub2=banner shows the placement type is carried into that link.
        val opened = shadowOf(host.game.get()).nextStartedActivity.data.toString()
        assertTrue(opened, opened.startsWith("${host.backend.url}/link?") && "sub2=banner" in opened)
        // The user links on the page (a while in the browser), then comes back to the game.
        host.game.pause().stop()
        // Lets work the SDK has posted run before backend.account() is read; the account's device
        // is needed to build the completion request.
        repeat(100) { host.pump() }
        val device = host.backend.account()!!.device
        (URL("${host.backend.url}/link/complete?device=$device").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            assertEquals(200, responseCode)
        }
        // The test expects the return to the foreground to lead to linkCompleted and then to the
        // Linked status.
        host.game.start().resume()
        host.await("linkCompleted")
        host.await("status Linked")
    }

    @Test
    fun g3RewardHubShowsTheBackendPageWhenLinked() {
        val host = GartelorHost()
        host.backend.startLinked = true
        host.init("status Linked")
        // The call is not waited on; the test then waits for the presented callback and for the
        // dialog itself.
        host.call(wait = false) { Gartelor.showRewardHub(host.game.get()) }
        host.await("presented REWARD_HUB")
        // The dialog appears only after main-looper work runs, so the looper is pumped until the
        // latest dialog exists and is showing.
        while (ShadowDialog.getLatestDialog()?.isShowing != true) host.pump()
        val screen = ShadowDialog.getLatestDialog()
        val url = shadowOf(screen.findViewById<android.webkit.WebView>(R.id.gartelorWebView)).lastLoadedUrl
        assertTrue(url, url.startsWith("${host.backend.url}/reward-hub?"))
        // Closing the hub by its button is expected to report the Cancelled result for REWARD_HUB.
        screen.findViewById<View>(R.id.gartelorCloseButton).performClick()
        host.await("dismissed REWARD_HUB Cancelled")
    }

    @Test
    fun g4FetchDeliversTheQueuedMessages() {
        val host = GartelorHost()
        host.backend.startLinked = true
        host.init("status Linked")
        val account = host.backend.account()!!
        // One notification and one reward grant are queued; a single fetch must hand each to its
        // own callback.
        host.backend.queue(account, "notification", buildJsonObject { put("title", "Hi"); put("body", "Coins") })
        host.backend.queue(account, "inGameRewardGrant", buildJsonObject {
            put("rewards", buildJsonArray { add(buildJsonObject { put("amount", 5); put("code", "gems") }) })
        })
        host.call { Gartelor.fetchNotifications() }
        // The awaited text doubles as the assertion message, so a failure shows the notification
        // that did arrive.
        assertTrue(host.await("notifications"), "title=Hi" in host.await("notifications"))
        assertTrue("code=gems" in host.await("grant"))
    }

    @Test
    fun g5TrackedEventsArePostedWhenTheGameGoesToTheBackground() {
        val host = GartelorHost()
        host.init("status Eligible")
        host.call { Gartelor.trackEvent(GartelorTrackingEventType.NotificationClick("n7")) }
        host.game.pause().stop()
        // Waits at most ten seconds; the loop ends as soon as any recorded event mentions
        // notification_click.
        val end = System.currentTimeMillis() + 10_000
        while (host.backend.events.none { "notification_click" in it.toString() } && System.currentTimeMillis() < end) host.pump()
        // single fails the test if no click event, or more than one, reached the backend.
        val click = host.backend.events.single { "notification_click" in it.toString() }
        // Takes the text after the notification_id key and drops the closing brace, so the id must
        // be the last property and arrive as the JSON string "n7".
        assertEquals("\"n7\"", click["eventProperties"].toString().substringAfter("notification_id\":").removeSuffix("}"))
    }
}
