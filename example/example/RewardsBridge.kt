package example

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.view.View
import android.webkit.WebView
import co.gartelor.internal.WebBridge
import co.gartelor.sdk.android.R
import co.gartelor.sdk.bridge.GartelorBridge
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.gartelor.RewardsBackend
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

private val unityMessages = CopyOnWriteArrayList<String>()

private fun pump() {
    idle()
    Thread.sleep(20)
}

/** Lets the player's loop run until Unity has received [method] with [text] (or 15 s pass). */
private fun awaitUnity(method: String, text: String = "") {
    val end = System.currentTimeMillis() + 15_000
    fun arrived() = unityMessages.any { it.startsWith("$method ") && text in it }
    while (!arrived() && System.currentTimeMillis() < end) pump()
    if (!arrived()) println("(no $method with \"$text\")")
}

private fun points(coins: Long) = buildJsonObject {
    put("coins", coins)
    put("inPlayerCurrency", buildJsonObject { put("amount", "${coins / 100.0}"); put("currency", "EUR") })
    put("inUsd", buildJsonObject { put("amount", "${coins / 90.0}"); put("currency", "USD") })
}

/**
 * The rewards SDK as the game's C# drives it: every entry of GartelorBridge (its INSTANCE, and the
 * static notifyPlayerQuitting) against the backend replacement; ExampleHost's listener prints each
 * UnitySendMessage that comes back.
 */
fun rewardsBridge() {
    println("== rewards SDK: GartelorBridge (Unity bridge)")
    val host = UnityPlayer.currentActivity
    // The game runs as a debug build here, so the SDK accepts the local http backend.
    host.applicationInfo.flags = host.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    val print = UnityPlayer.listener
    UnityPlayer.listener = UnityPlayer.MessageListener { gameObject, method, message ->
        print?.onMessage(gameObject, method, message)
        unityMessages += "$method $message"
    }
    val backend = RewardsBackend("example-integration-key")
    backend.linkingStrategy = "webview"
    val bridge = GartelorBridge

    // Bad JSON, a refused config, then the game's config against the backend replacement.
    println("-> initialize({not json)")
    bridge.initialize(host, "{not json")
    println("-> initialize(polling every 3 s)")
    bridge.initialize(host, """{"integrationKey":"example-integration-key","notificationsPollingIntervalSec":3}""")
    awaitUnity("OnError", "invalidConfiguration")
    val request = """{"integrationKey":"example-integration-key","gaid":"","afid":"example-afid",""" +
        """"accountId":"player-1","notificationsPollingIntervalSec":5,"meta1":"example",""" +
        """"disabledFeatures":["no-such-feature"],"backendUrl":"${backend.url}"}"""
    println("-> initialize($request)")
    bridge.initialize(host, request)
    awaitUnity("OnStatusChanged", "eligible")

    // The game's own Activity starts after init: the SDK follows its lifecycle.
    val game = Robolectric.buildActivity(Activity::class.java).setup()
    repeat(10) { pump() }

    // Linking in the in-app screen; the page links the account and asks the SDK to sync.
    println("-> startLinking(popup)")
    bridge.startLinking(game.get(), "popup")
    awaitUnity("OnScreenPresented", "linking")
    val linking = ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.gartelorWebView)
    println("in-app screen shows ${shadowOf(linking).lastLoadedUrl}")
    val connection = URL("${backend.url}/link/complete?device=${backend.account()!!.device}").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    println("page: user links the account -> HTTP ${connection.responseCode}; calls GartelorLink.syncLink()")
    connection.disconnect()
    (shadowOf(linking).getJavascriptInterface("GartelorLink") as WebBridge).syncLink()
    awaitUnity("OnLinkCompleted")
    awaitUnity("OnStatusChanged", "linked")

    // The reward hub (closed with its close button) and the offer (closed by the page).
    println("-> showRewardHub()")
    bridge.showRewardHub(game.get())
    awaitUnity("OnScreenPresented", "reward_hub")
    ShadowDialog.getLatestDialog().findViewById<View>(R.id.gartelorCloseButton).performClick()
    awaitUnity("OnScreenDismissed", "reward_hub")
    println("-> showOffer()")
    bridge.showOffer(game.get())
    awaitUnity("OnScreenPresented", "offer")
    val offer = ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.gartelorWebView)
    println("page: calls GartelorLink.closeWindow()")
    (shadowOf(offer).getJavascriptInterface("GartelorLink") as WebBridge).closeWindow()
    awaitUnity("OnScreenDismissed", "offer")

    // The backend queues messages; a fetch and the polling loop deliver them.
    val account = backend.account()!!
    backend.queue(account, "notification", buildJsonObject {
        put("title", "Reward ready"); put("body", "Your coins are waiting"); put("display", "popup")
    })
    backend.queue(account, "inGameRewardGrant", buildJsonObject {
        put("rewards", buildJsonArray { add(buildJsonObject { put("amount", 50); put("code", "gems") }) })
    })
    val task = buildJsonObject {
        put("id", "t1"); put("kind", "game"); put("title", "Reach level 10"); put("reward", points(500))
    }
    backend.queue(account, "progress", buildJsonObject {
        put("username", "player-1"); put("balance", points(1500)); put("earned", points(2000))
        put("pending", buildJsonArray { add(task) }); put("expired", buildJsonArray { })
    })
    backend.queue(account, "taskCompleted", buildJsonObject {
        put("task", JsonObject(task + mapOf("completedAt" to JsonPrimitive("2026-12-16T10:00:00Z"), "actualReward" to points(500))))
    })
    backend.queue(account, "balanceChanged", buildJsonObject { put("balance", points(2000)); put("change", points(500)) })
    println("-> fetchNotifications()")
    bridge.fetchNotifications()
    awaitUnity("OnBalanceChanged")
    println("-> startNotificationPolling()")
    bridge.startNotificationPolling()
    backend.queue(account, "notification", buildJsonObject { put("title", "Daily bonus"); put("body", "Come back tomorrow") })
    awaitUnity("OnNotifications", "Daily bonus")
    println("-> stopNotificationPolling()")
    bridge.stopNotificationPolling()

    // Tracking, posted to /events/ when the game goes to the background.
    println("-> trackPopupShow(), trackPopupCtaClick(), trackPopupDismiss(), trackPromoLoad(banner_shown), trackPromoClick(2), trackPromoClick(clicked)")
    bridge.trackPopupShow()
    bridge.trackPopupCtaClick()
    bridge.trackPopupDismiss()
    bridge.trackPromoLoad("banner_shown")
    bridge.trackPromoClick("2")
    bridge.trackPromoClick("clicked")
    println("-> trackNotificationClick(m1), trackNotificationsShow({\"notificationIds\":[\"m1\",\"m6\"]}), trackNotificationsShow(not json), trackInGameRewardGrantDelivered(m2)")
    bridge.trackNotificationClick("m1")
    bridge.trackNotificationsShow("""{"notificationIds":["m1","m6"]}""")
    bridge.trackNotificationsShow("not json")
    bridge.trackInGameRewardGrantDelivered("m2")
    repeat(10) { pump() }
    println("-> the game goes to the background")
    game.pause().stop()
    val end = System.currentTimeMillis() + 10_000
    while (backend.events.none { "grant_delivered" in it["eventType"].toString() } && System.currentTimeMillis() < end) pump()
    println("backend received ${backend.events.size} event(s):")
    backend.events.forEach { println("  ${it["eventType"]} ${it["eventProperties"]}") }
    game.start().resume()
    repeat(5) { pump() }

    // The player quits; what the SDK still reports reaches Unity no more.
    println("-> notifyPlayerQuitting(), then a notification is fetched")
    GartelorBridge.notifyPlayerQuitting()
    val before = unityMessages.size
    backend.queue(account, "notification", buildJsonObject { put("title", "After quitting"); put("body", "Not shown") })
    bridge.fetchNotifications()
    repeat(50) { pump() }
    println("Unity received ${unityMessages.size - before} message(s) after quitting")
    UnityPlayer.listener = print
    backend.close()
}
