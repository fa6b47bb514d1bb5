package example

import android.app.Activity
import android.app.Dialog
import android.content.pm.ApplicationInfo
import android.view.View
import android.webkit.WebView
import co.gartelor.internal.WebBridge
import co.gartelor.sdk.android.R
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorBackend
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.GartelorLogLevel
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.GartelorPlacementType
import com.unity3d.player.UnityPlayer
import co.gartelor.sdk.api.GartelorTrackingEventType
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.gartelor.RewardsBackend
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

private val rewardsAnswers = CopyOnWriteArrayList<String>()

private fun answer(line: String) {
    println(line)
    rewardsAnswers += line
}

/**
 * Runs an SDK call off the main thread while the main looper runs, as in an app. A call that shows
 * a screen returns only when the screen closes, so [wait] = false leaves it running.
 */
@OptIn(DelicateCoroutinesApi::class)
private fun call(name: String, wait: Boolean = true, block: suspend () -> Unit) {
    println("-> $name")
    val job = GlobalScope.launch(Dispatchers.Default) { block() }
    while (wait && !job.isCompleted) pumpOnce()
    pumpOnce()
}

private fun pumpOnce() {
    idle()
    Thread.sleep(20)
}

/** Lets the main looper run until an answer containing [text] arrives (or 15 s pass). */
private fun awaitAnswer(text: String) {
    val end = System.currentTimeMillis() + 15_000
    while (rewardsAnswers.none { text in it } && System.currentTimeMillis() < end) pumpOnce()
    if (rewardsAnswers.none { text in it }) println("(no answer with \"$text\")")
}

/** The in-app screen once it shows. */
private fun shownScreen(): Dialog {
    val end = System.currentTimeMillis() + 15_000
    while (ShadowDialog.getLatestDialog()?.isShowing != true && System.currentTimeMillis() < end) pumpOnce()
    return ShadowDialog.getLatestDialog()
}

/** The linking page's part: the user presses its Link button. */
private fun pressLinkOnPage(backend: RewardsBackend) {
    val device = backend.account()!!.device
    val connection = URL("${backend.url}/link/complete?device=$device").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    println("page: user links the account -> HTTP ${connection.responseCode}")
    connection.disconnect()
}

private fun money(amount: String, currency: String) = buildJsonObject {
    put("amount", amount)
    put("currency", currency)
}

private fun points(coins: Long) = buildJsonObject {
    put("coins", coins)
    put("inPlayerCurrency", money("${coins / 100.0}", "EUR"))
    put("inUsd", money("${coins / 90.0}", "USD"))
}

fun rewardsSdk() {
    println("== rewards SDK: Gartelor")
    val host = UnityPlayer.currentActivity
    // The game runs as a debug build here, so the SDK accepts the local http backend.
    host.applicationInfo.flags = host.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    val backend = RewardsBackend("example-integration-key")
    backend.linkingStrategy = "webview"
    Gartelor.onStatusChanged = { answer("onStatusChanged($it)") }
    Gartelor.onError = { answer("onError($it)") }
    Gartelor.onLinkCompleted = { answer("onLinkCompleted($it)") }
    Gartelor.onLinkCancelled = { answer("onLinkCancelled()") }
    Gartelor.onLinkFailed = { answer("onLinkFailed($it)") }
    Gartelor.onScreenPresented = { answer("onScreenPresented($it)") }
    Gartelor.onScreenDismissed = { screen, result -> answer("onScreenDismissed($screen, $result)") }
    Gartelor.onNotifications = { answer("onNotifications($it)") }
    Gartelor.onInGameRewardGrantRequested = { answer("onInGameRewardGrantRequested($it)") }
    Gartelor.onTaskCompleted = { answer("onTaskCompleted($it)") }
    Gartelor.onBalanceChanged = { answer("onBalanceChanged($it)") }
    Gartelor.onProgressUpdated = { answer("onProgressUpdated($it)") }
    val logger = object : GartelorLogger {
        override fun log(level: GartelorLogLevel, tag: String, message: String) {
            if (level >= GartelorLogLevel.WARNING) println("  log $level $tag: $message")
        }
    }

    // G1: calls before init, a refused config, then init against the backend replacement.
    call("fetchNotifications() before init") { Gartelor.fetchNotifications() }
    println("-> init with a blank integration key")
    Gartelor.init(host, GartelorConfig(""), logger)
    awaitAnswer("InvalidConfiguration")
    println("-> init with a 3 s polling interval")
    Gartelor.init(host, GartelorConfig("example-integration-key", notificationsPollingIntervalSec = 3), logger)
    awaitAnswer("Polling interval")
    println("-> init(example-integration-key, accountId=player-1, backend=${backend.url})")
    val config = GartelorConfig(
        "example-integration-key",
        accountId = "player-1",
        notificationsPollingIntervalSec = 5,
        meta1 = "example",
        backend = GartelorBackend.custom(backend.url),
    )
    Gartelor.init(host, config, logger)
    awaitAnswer("onStatusChanged(Eligible")
    println("Gartelor.status = ${Gartelor.status}")

    // The game's own Activity starts after init: the SDK follows its lifecycle.
    val game = Robolectric.buildActivity(Activity::class.java).setup()
    repeat(10) { pumpOnce() }

    // G2: linking in the in-app screen; the page links the account and asks the SDK to sync.
    call("startLinking(POPUP)", wait = false) { Gartelor.startLinking(game.get(), GartelorPlacementType.POPUP) }
    awaitAnswer("onScreenPresented(LINKING)")
    val linking = shownScreen()
    val webView = linking.findViewById<WebView>(R.id.gartelorWebView)
    println("in-app screen shows ${shadowOf(webView).lastLoadedUrl}")
    pressLinkOnPage(backend)
    println("page: calls GartelorLink.syncLink()")
    (shadowOf(webView).getJavascriptInterface("GartelorLink") as WebBridge).syncLink()
    awaitAnswer("onLinkCompleted(")
    println("Gartelor.status = ${Gartelor.status}")

    // G3: the reward hub (closed with its close button) and the offer (closed by the page).
    call("showRewardHub()", wait = false) { Gartelor.showRewardHub(game.get()) }
    awaitAnswer("onScreenPresented(REWARD_HUB)")
    val hub = shownScreen()
    println("in-app screen shows ${shadowOf(hub.findViewById<WebView>(R.id.gartelorWebView)).lastLoadedUrl}")
    hub.findViewById<View>(R.id.gartelorCloseButton).performClick()
    awaitAnswer("onScreenDismissed(REWARD_HUB")
    call("showOffer()", wait = false) { Gartelor.showOffer(game.get()) }
    awaitAnswer("onScreenPresented(OFFER)")
    val offerView = shownScreen().findViewById<WebView>(R.id.gartelorWebView)
    println("page: calls GartelorLink.closeWindow()")
    (shadowOf(offerView).getJavascriptInterface("GartelorLink") as WebBridge).closeWindow()
    awaitAnswer("onScreenDismissed(OFFER")

    // G4: the backend queues messages; a fetch and the polling loop deliver them.
    val account = backend.account()!!
    backend.queue(account, "notification", buildJsonObject {
        put("title", "Reward ready")
        put("body", "Your coins are waiting")
        put("display", "popup")
    })
    backend.queue(account, "inGameRewardGrant", buildJsonObject {
        put("rewards", buildJsonArray { add(buildJsonObject { put("amount", 50); put("code", "gems") }) })
    })
    val task = buildJsonObject {
        put("id", "t1"); put("kind", "game"); put("title", "Reach level 10"); put("reward", points(500))
    }
    backend.queue(account, "progress", buildJsonObject {
        put("username", "player-1")
        put("balance", points(1500)); put("earned", points(2000))
        put("pending", buildJsonArray { add(task) }); put("expired", buildJsonArray { })
    })
    backend.queue(account, "taskCompleted", buildJsonObject {
        put("task", JsonObject(task + mapOf("completedAt" to JsonPrimitive("2026-12-16T10:00:00Z"), "actualReward" to points(500))))
    })
    backend.queue(account, "balanceChanged", buildJsonObject { put("balance", points(2000)); put("change", points(500)) })
    call("fetchNotifications()") { Gartelor.fetchNotifications() }
    awaitAnswer("onBalanceChanged(")
    println("Gartelor.progress = ${Gartelor.progress}")
    call("startNotificationPolling()") { Gartelor.startNotificationPolling() }
    backend.queue(account, "notification", buildJsonObject { put("title", "Daily bonus"); put("body", "Come back tomorrow") })
    awaitAnswer("Daily bonus")
    call("stopNotificationPolling()") { Gartelor.stopNotificationPolling() }

    // G5: tracking events, posted to /events/ when the game goes to the background.
    call("trackEvent(PopupShow, PopupCtaClick, PromoLoad, NotificationClick)") {
        Gartelor.trackEvent(GartelorTrackingEventType.PopupShow)
        Gartelor.trackEvent(GartelorTrackingEventType.PopupCtaClick)
        Gartelor.trackEvent(GartelorTrackingEventType.PromoLoad("banner_shown"))
        Gartelor.trackEvent(GartelorTrackingEventType.NotificationClick("m1"))
    }
    println("-> the game goes to the background")
    game.pause().stop()
    val end = System.currentTimeMillis() + 10_000
    while (backend.events.none { it["eventType"].toString().contains("popup_show") } && System.currentTimeMillis() < end) pumpOnce()
    println("backend received ${backend.events.size} event(s):")
    backend.events.forEach { println("  ${it["eventType"]} ${it["eventProperties"]}") }
    println("backend requests: ${backend.requests.map { it.substringBefore('?') }.distinct()}")
    game.start().resume()
    repeat(5) { pumpOnce() }
}
