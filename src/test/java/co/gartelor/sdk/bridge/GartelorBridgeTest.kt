/*
 * Tests GartelorBridge as Unity drives it: calls carry JSON strings, and answers come back as
 * UnityPlayer messages to the "[Gartelor SDK] Bridge" object. setUp resets the bridge and records
 * every message as "method json" in received. It also builds a debuggable activity and starts a
 * RewardsBackend. initialize sends a config naming that backend and waits for the first status.
 * await and pump run Robolectric's main looper with short sleeps so SDK work can reach Unity. The
 * first six tests run the jobs end to end; the rest check the bridge's request mapping, status
 * deduplication and its silence after the player quits.
 */
package co.gartelor.sdk.bridge

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.view.View
import android.webkit.WebView
import co.gartelor.internal.WebBridge
import co.gartelor.sdk.android.R
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorBlockedReason
import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.api.GartelorNotAvailableReason
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.info
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.gartelor.RewardsBackend
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/** The rewards jobs through GartelorBridge as Unity calls it, then the bridge's own rules. */
@RunWith(RobolectricTestRunner::class)
class GartelorBridgeTest {
    /**
     * Both go into every initialize request; device is sent as the afid, and the backend's account
     * is expected under it.
     */
    private val key = "test-integration-key"
    private val device = "player-device"
    /**
     * A copy-on-write list lets await and messages read it while the listener adds to it, possibly
     * from another thread.
     */
    private val received = CopyOnWriteArrayList<String>()
    private lateinit var backend: RewardsBackend
    private lateinit var game: ActivityController<Activity>

    @Before
    fun setUp() {
        // Called before the listener and activity are set, so bridge state from an earlier test
        // does not leak into this one.
        GartelorBridge.resetForTest()
        UnityPlayer.listener = UnityPlayer.MessageListener { gameObject, method, json ->
            assertEquals("[Gartelor SDK] Bridge", gameObject)
            received += "$method $json"
        }
        game = Robolectric.buildActivity(Activity::class.java).setup()
        // Marks the app debuggable; GartelorRulesTest shows a store build refuses a plain-http
        // backend, which this one is.
        game.get().applicationInfo.flags = game.get().applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        backend = RewardsBackend(key)
    }

    @After
    fun tearDown() {
        // Work the SDK still has in flight finishes on this test's main looper, which the next
        // test's starts afresh.
        pump(30)
        backend.close()
    }

    /**
     * Stores an already linked account for the device, for tests that start in the linked state.
     */
    private fun linkedAccount() {
        backend.accounts[device] = RewardsBackend.Account(device).apply {
            status = "linked"
            linkedAt = "2026-12-16T10:00:00Z"
        }
    }

    /**
     * fields is spliced in before backendUrl, so it must be empty or end with a comma. The wait
     * looks for the state in quotes, for example "\"eligible\"".
     */
    private fun initialize(state: String = "eligible", fields: String = "") {
        GartelorBridge.initialize(game.get(), """{"integrationKey":"$key","afid":"$device",$fields"backendUrl":"${backend.url}"}""")
        await("OnStatusChanged", "\"$state\"")
    }

    /**
     * The trailing space in the prefix keeps a method from matching another whose name merely
     * starts with it; each entry keeps only the JSON, in arrival order.
     */
    private fun messages(method: String) = received.filter { it.startsWith("$method ") }.map { it.substringAfter(' ') }

    /** Runs the player's loop until Unity has received [method] with [text]; returns that message. */
    private fun await(method: String, text: String = "", pass: () -> Boolean = { false }): String {
        // Each call waits at most ten seconds, then fails with every message except native logs.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            messages(method).firstOrNull { text in it }?.let { return it }
            // pass ends the wait early with an empty string; the default never does, so only a
            // matching message ends it.
            if (pass()) return ""
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        throw AssertionError("no $method with $text in ${received.filter { !it.startsWith("OnNativeLog") }}")
    }

    /**
     * Each round runs the main looper and then sleeps 10 ms, so pump(30) takes at least 300 ms.
     */
    private fun pump(times: Int) = repeat(times) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }

    @Test
    fun g1InitializeChecksTheConfigAndReportsTheBackendsStatus() {
        // An interval of 3 with no backendUrl must come back as OnError with code
        // invalidConfiguration.
        GartelorBridge.initialize(game.get(), """{"integrationKey":"$key","notificationsPollingIntervalSec":3}""")
        assertTrue(await("OnError").startsWith("""{"code":"invalidConfiguration","""))
        initialize()
        // The status payload always carries reason and both flags; an eligible account reports
        // null and false for them.
        assertEquals(
            """{"state":"eligible","reason":null,"canShowRewardHub":false,"canShowOffer":false}""",
            messages("OnStatusChanged").last(),
        )
    }

    @Test
    fun g2LinkingInTheInAppScreen() {
        // With the webview strategy the test expects linking in an in-app dialog rather than a
        // browser.
        backend.linkingStrategy = "webview"
        initialize()
        GartelorBridge.startLinking(game.get(), "popup")
        assertEquals("""{"screen":"linking"}""", await("OnScreenPresented"))
        val page = ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.gartelorWebView)
        val press = URL("${backend.url}/link/complete?device=$device").openConnection() as HttpURLConnection
        press.requestMethod = "POST"
        assertEquals(200, press.responseCode)
        (shadowOf(page).getJavascriptInterface("GartelorLink") as WebBridge).syncLink()
        assertTrue(await("OnLinkCompleted").startsWith("""{"linkedAt":"""))
        await("OnStatusChanged", "\"linked\"")
    }

    @Test
    fun g3RewardHubOnTheBackendsUrl() {
        linkedAccount()
        initialize("linked")
        GartelorBridge.showRewardHub(game.get())
        assertEquals("""{"screen":"reward_hub"}""", await("OnScreenPresented"))
        val hub = ShadowDialog.getLatestDialog()
        val url = shadowOf(hub.findViewById<WebView>(R.id.gartelorWebView)).lastLoadedUrl
        // The hub page is loaded from the backend's URL with the device as its first query
        // parameter.
        assertTrue(url, url.startsWith("${backend.url}/reward-hub?device=$device"))
        hub.findViewById<View>(R.id.gartelorCloseButton).performClick()
        assertEquals("""{"screen":"reward_hub","result":"cancelled","error":null}""", await("OnScreenDismissed"))
    }

    @Test
    fun g4FetchedAndPolledMessagesReachUnity() {
        linkedAccount()
        initialize("linked")
        val account = backend.account()!!
        // Four kinds of message are queued, and each must reach its own Unity method after a
        // single fetch.
        backend.queue(account, "notification", buildJsonObject { put("title", "Reward ready"); put("body", "Coins"); put("display", "tray") })
        backend.queue(account, "inGameRewardGrant", buildJsonObject {
            put("rewards", buildJsonArray { add(buildJsonObject { put("amount", 50); put("code", "gems") }) })
        })
        // The same points object serves as balance, earned and change below.
        val points = buildJsonObject {
            put("coins", 1500)
            put("inPlayerCurrency", buildJsonObject { put("amount", "15.00"); put("currency", "EUR") })
            put("inUsd", buildJsonObject { put("amount", "16.20"); put("currency", "USD") })
        }
        backend.queue(account, "progress", buildJsonObject {
            put("balance", points); put("earned", points); put("pending", buildJsonArray { }); put("expired", buildJsonArray { })
        })
        backend.queue(account, "balanceChanged", buildJsonObject { put("balance", points); put("change", points) })
        GartelorBridge.fetchNotifications()
        assertTrue(await("OnNotifications", "Reward ready").contains(""""body":"Coins","timestamp":"""))
        // The grant's amount is sent as 50 and expected back as 50.0, so it passes to Unity as a
        // floating-point number.
        assertTrue(await("OnInGameRewardGrantRequested").endsWith(""""rewards":[{"amount":50.0,"code":"gems"}]}"""))
        assertTrue(await("OnProgressUpdated").startsWith("""{"hasProgress":true,"progress":{"id":"m3","""))
        // In the change, coins stay an integer while the amounts stay strings, as queued.
        assertTrue(await("OnBalanceChanged").endsWith(""""change":{"coins":1500,"inPlayerCurrency":{"amount":"15.00","currency":"EUR"},"inUsd":{"amount":"16.20","currency":"USD"}}}"""))
        GartelorBridge.startNotificationPolling()
        backend.queue(account, "notification", buildJsonObject { put("title", "Daily bonus"); put("body", "Tomorrow") })
        // A message queued after polling started reaches Unity without another fetch.
        await("OnNotifications", "Daily bonus")
        GartelorBridge.stopNotificationPolling()
    }

    @Test
    fun g5TrackedEventsArePostedToTheBackend() {
        initialize()
        GartelorBridge.trackPopupShow()
        GartelorBridge.trackPromoClick("2")
        // Two promo clicks are tracked, but the backend must end up with exactly one, whose state
        // is "2".
        GartelorBridge.trackPromoClick("clicked")
        GartelorBridge.trackNotificationsShow("""{"notificationIds":["m1","m2"]}""")
        GartelorBridge.trackInGameRewardGrantDelivered("g1")
        pump(20)
        // Moving the game to the background is what the test expects to post the tracked events.
        game.pause().stop()
        // "no such status" never matches, so only the pass check ends this wait, once the
        // grant-delivered event is on the backend.
        await("OnStatusChanged", "no such status") { backend.events.any { "grant_delivered" in it["eventType"].toString() } }
        val tracked = backend.events.map { it["eventType"]!!.jsonPrimitive.content to it["eventProperties"].toString() }
        // containsAll ignores order and any other events sent. The camel-case notificationIds
        // arrive as notification_ids.
        assertTrue(tracked.toString(), tracked.containsAll(listOf(
            "link_popup_show" to "{}",
            "link_promo_click" to """{"state":"2"}""",
            "link_notifications_show" to """{"notification_ids":["m1","m2"]}""",
            "link_in_game_reward_grant_delivered" to """{"grant_id":"g1"}""",
        )))
        assertEquals(1, tracked.count { it.first == "link_promo_click" })
    }

    @Test
    fun g6LogsReachUnityUntilThePlayerQuits() {
        linkedAccount()
        initialize("linked")
        // A log line carries level, tag, message and a UTC timestamp with milliseconds.
        assertTrue(await("OnNativeLog", "Config loaded").matches(Regex(
            """\{"level":"info","tag":"Gartelor.Lifecycle","message":"Config loaded successfully","timestamp":"\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z"}""")))
        GartelorBridge.notifyPlayerQuitting()
        val before = received.size
        backend.queue(backend.account()!!, "notification", buildJsonObject { put("title", "After quitting"); put("body", "-") })
        GartelorBridge.fetchNotifications()
        pump(100)
        // After notifyPlayerQuitting, even a fetch with a queued message sends nothing more to
        // Unity.
        assertEquals(emptyList<String>(), received.drop(before))
    }

    @Test
    fun initializeRequestMapping() {
        // Empty ids count as absent: the backend knows the device by the afid, not by an empty gaid.
        initialize(fields = """"gaid":"","asid":"","unknownKey":1,"disabledFeatures":["offer","no-such-feature","offer"],""")
        assertEquals(device, backend.account()!!.device)
        // Only "offer" is sent, once, as the last query parameter: the unknown feature and the
        // duplicate are dropped.
        assertTrue(backend.requests.toString(), backend.requests.any { it.startsWith("GET /fc-link-api/v1/link-account/config?") && it.endsWith("&disabledFeatures=offer") })
    }

    @Test
    fun statusIsSentOnceAndAgainWhenItsRawReasonChanges() {
        initialize()
        // Drops the messages from initialize, so only the calls below are compared.
        received.clear()
        // Seven calls give five messages: the repeated status and the repeated Linked status are
        // not sent again, while each raw reason change is sent.
        Gartelor.onStatusChanged(GartelorStatus.NotAvailable(GartelorNotAvailableReason.UNKNOWN, "geo"))
        Gartelor.onStatusChanged(GartelorStatus.NotAvailable(GartelorNotAvailableReason.UNKNOWN, "geo"))
        Gartelor.onRawReasonChanged(GartelorStatus.NotAvailable(GartelorNotAvailableReason.UNKNOWN, "vpn"))
        Gartelor.onStatusChanged(GartelorStatus.Blocked(GartelorBlockedReason.UNKNOWN, "fraud"))
        Gartelor.onRawReasonChanged(GartelorStatus.Blocked(GartelorBlockedReason.UNKNOWN, "chargeback"))
        Gartelor.onStatusChanged(GartelorStatus.Linked("2026-12-16T10:00:00Z", canShowRewardHub = true))
        Gartelor.onStatusChanged(GartelorStatus.Linked("2026-12-16T10:00:00Z", canShowRewardHub = true))
        assertEquals(
            listOf(
                """{"state":"notAvailable","reason":"geo","canShowRewardHub":false,"canShowOffer":false}""",
                """{"state":"notAvailable","reason":"vpn","canShowRewardHub":false,"canShowOffer":false}""",
                """{"state":"blocked","reason":"fraud","canShowRewardHub":false,"canShowOffer":false}""",
                """{"state":"blocked","reason":"chargeback","canShowRewardHub":false,"canShowOffer":false}""",
                """{"state":"linked","reason":null,"canShowRewardHub":true,"canShowOffer":false}""",
            ),
            messages("OnStatusChanged"),
        )
    }

    @Test
    fun noProgressIsSentWithHasProgressFalse() {
        initialize()
        // A null progress becomes hasProgress false with a null progress object.
        Gartelor.onProgressUpdated(null)
        assertEquals("""{"hasProgress":false,"progress":null}""", messages("OnProgressUpdated").last())
    }

    @Test
    fun nothingReachesUnityAfterThePlayerQuitsUntilTheNextInitialize() {
        initialize()
        GartelorBridge.notifyPlayerQuitting()
        val before = received.size
        Gartelor.onStatusChanged(GartelorStatus.Disabled)
        Gartelor.onError(GartelorError.LinkingError("closed"))
        Gartelor.onLinkCompleted("2026-12-16T10:00:00Z")
        Gartelor.onNotifications(emptyList())
        Gartelor.onProgressUpdated(null)
        Gartelor.onScreenPresented(GartelorScreen.OFFER)
        Gartelor.logger.info("Test", "after quitting")
        // Invalid JSON and an exception thrown in launched work must also stay silent once the
        // player has quit.
        GartelorBridge.trackNotificationsShow("not json")
        GartelorBridge.launchThrowingForTest(IllegalStateException("boom"))
        pump(5)
        assertEquals(emptyList<String>(), received.drop(before))

        // A new initialize opens the channel again, so even a request that fails to parse reaches
        // OnError.
        GartelorBridge.initialize(game.get(), "{")
        assertEquals("""{"code":"invalidConfiguration","message":"Failed to parse initialize request"}""", messages("OnError").last())
    }
}
