/*
 * Checks the rules the rewards jobs rest on. Init refuses bad configs before any request. A
 * request is retried only for some error statuses. Polling needs a Linked account and delivers
 * each message once. Tracked events are kept when a batch send fails. Each test drives Gartelor
 * through a GartelorHost, makes the backend answer with an error status by setting
 * backend.failWith, and counts the requests or events the backend recorded.
 */
package co.gartelor.sdk.api

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the rewards jobs rest on: the config check, request retries, polling and event batching. */
@RunWith(RobolectricTestRunner::class)
class GartelorRulesTest {
    @After
    fun tearDown() = GartelorHost.closeAll()

    @Test
    fun theConfigCheckRefusesBadConfigs() {
        // debugBuild = false makes the app a store build, which the third init below depends on.
        val host = GartelorHost(debugBuild = false)
        // Each refused init is reported through the error callback, and await matches the start of
        // its message text.
        Gartelor.init(host.game.get(), GartelorConfig(""), GartelorLogger.NoOp)
        host.await("error InvalidConfiguration(message=Invalid SDK configuration: integrationKey must not be empty")
        // An interval of 4 is one below the minimum of 5 that the message states.
        Gartelor.init(host.game.get(), host.config(interval = 4), GartelorLogger.NoOp)
        host.await("Polling interval must be greater than or equal to 5")
        // A plain-http backend in a build that is not a debug build: the SDK keeps to production.
        Gartelor.init(host.game.get(), host.config(), GartelorLogger.NoOp)
        host.await("error InvalidConfiguration(message=The testing backend is set in a store build")
        // None of the three refused configs may have reached the backend.
        assertEquals(emptyList<String>(), host.backend.requests)
    }

    @Test
    fun aRequestIsRetriedOnlyWhereTheErrorSaysSo() {
        val host = GartelorHost()
        host.backend.startLinked = true
        host.init("status Linked")
        // Counts only requests whose path ends at the messages endpoint, so one with a query such
        // as ?after=1 is not counted.
        fun messageRequests() = host.backend.requests.count { it.endsWith("/link-account/messages") }
        // A 404 is not retried: one request, then onError.
        host.backend.failWith = 404
        host.call { Gartelor.fetchNotifications() }
        host.await("error ApiError(statusCode=404")
        // A single request shows the 404 went straight to onError with no retry.
        assertEquals(1, messageRequests())
        // A 503 is retried after a backoff, and the backend answers the second request.
        host.backend.queue(host.backend.account()!!, "notification", buildJsonObject { put("title", "late"); put("body", "b") })
        host.backend.failWith = 503
        // The call is not waited on, so the test can watch the request count and clear the failure
        // while the retry is still pending.
        host.call(wait = false) { Gartelor.fetchNotifications() }
        val end = System.currentTimeMillis() + 10_000
        // The first 503 request raises the count from 1 to 2; the loop waits for it, for at most
        // ten seconds.
        while (messageRequests() == 1 && System.currentTimeMillis() < end) host.pump()
        Thread.sleep(300) // the 503 is sent before the backend recovers
        host.backend.failWith = null
        host.await("title=late")
        // Three requests in all: the 404, the refused 503, and the retry the backend answers once
        // failWith is cleared.
        assertEquals(3, messageRequests())
    }

    @Test
    fun pollingNeedsALinkedAccountAndDeliversEachMessageOnce() {
        val eligible = GartelorHost()
        eligible.init("status Eligible")
        // This host's account is only Eligible, so starting polling must be refused with
        // InvalidState.
        eligible.call { Gartelor.startNotificationPolling() }
        eligible.await("error InvalidState(message=Operation not allowed: startNotificationPolling requires status Linked")

        val host = GartelorHost()
        host.backend.startLinked = true
        host.init("status Linked")
        val account = host.backend.account()!!
        host.backend.queue(account, "notification", buildJsonObject { put("title", "one"); put("body", "b") })
        host.call { Gartelor.fetchNotifications() }
        // The first fetch delivers "one"; polling afterwards asks only for messages after it.
        host.await("title=one")
        host.backend.queue(account, "notification", buildJsonObject { put("title", "two"); put("body", "b") })
        host.call { Gartelor.startNotificationPolling() }
        host.await("title=two")
        host.call { Gartelor.stopNotificationPolling() }
        // "one" must appear exactly once among the answers, even though polling ran after it was
        // fetched.
        assertEquals(1, host.answers.count { "title=one" in it })
        // The request list is the assertion message, so a failure shows which message requests
        // were sent.
        assertTrue(host.backend.requests.toString(), host.backend.requests.any { it.endsWith("/link-account/messages?after=1") })

        // A server error reaches onError.
        host.backend.failWith = 500
        host.call { Gartelor.fetchNotifications() }
        host.await("error ApiError(statusCode=500")
    }

    @Test
    fun eventsAreSentInBatchesAndKeptUntilTheBackendTakesThem() {
        val host = GartelorHost()
        host.init("status Eligible")
        // Set before any event is queued, so the first batch send is refused with 503.
        host.backend.failWith = 503
        // Thirty queued events start a send without waiting for the timer; it fails.
        host.call { repeat(30) { Gartelor.trackEvent(GartelorTrackingEventType.PopupShow) } }
        val end = System.currentTimeMillis() + 10_000
        // Waits at most ten seconds for the first POST to the events endpoint.
        while (host.backend.requests.none { it.startsWith("POST /fc-link-api/v1/events/") } && System.currentTimeMillis() < end) host.pump()
        repeat(100) { host.pump() } // the refused send ends
        // The refused batch left no events on the backend.
        assertTrue(host.backend.events.isEmpty())
        host.backend.failWith = null
        // One more event after recovery; the wait below ends once it arrives.
        host.call { Gartelor.trackEvent(GartelorTrackingEventType.PopupDismiss) }
        val sent = System.currentTimeMillis() + 10_000
        while (host.backend.events.none { "popup_dismiss" in it.toString() } && System.currentTimeMillis() < sent) host.pump()
        // All thirty refused events arrive exactly once, so the failed batch was kept and sent
        // again rather than dropped or sent twice.
        assertEquals(30, host.backend.events.count { "popup_show" in it.toString() })
        assertEquals(1, host.backend.events.count { "popup_dismiss" in it.toString() })
    }
}
