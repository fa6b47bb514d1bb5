/*
 * Checks the rules that SDK init rests on: parsing a config JSON, finding a config inside an
 * auction response, the on-disk config cache, the in-session config apply, the init retry schedule
 * with its triggers, and how error codes and HTTP answers map to errors. In configParsingAndCache
 * one parsed Config is passed on to each later step: the cache repository, then a ConfigStore
 * watched by a ConfigApplyCoordinator. The other two tests call the retry and error helpers
 * directly with fixed inputs.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.config.ApplySource
import io.cloudx.sdk.internal.config.CachedConfigRepository
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigApplyCoordinator
import io.cloudx.sdk.internal.config.ConfigCacheStore
import io.cloudx.sdk.internal.config.ConfigRewire
import io.cloudx.sdk.internal.config.ConfigSnapshot
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.EnvelopeParse
import io.cloudx.sdk.internal.config.MissingAuctionEndpointException
import io.cloudx.sdk.internal.config.jsonToConfig
import io.cloudx.sdk.internal.config.parseConfigEnvelope
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.toResult
import io.cloudx.sdk.internal.initialization.InitRetrySchedule
import io.cloudx.sdk.internal.initialization.RetryBackoff
import io.cloudx.sdk.internal.initialization.RetryTriggers
import io.cloudx.sdk.internal.initialization.isTerminalInitError
import io.cloudx.sdk.internal.initialization.retryAfterMs
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that init and telemetry rest on: config parsing and cache, the retry schedule, the error codes. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    /**
     * One known bidder and one unknown network, and three ad units, one of type SPLASH. The
     * assertions below expect the parser to drop the "nobody" bidder and the SPLASH unit.
     * cachedInitEnabled is false here, which the cache step depends on.
     */
    private val body = """{"auctionEndpointUrl":"http://a/auction","sdkMetricsEndpointUrl":"http://a/m",
        "bidders":[{"network":"cloudx","initData":{"k":"v"}},{"network":"nobody"}],
        "adUnits":[{"id":"r","type":"REWARDED","reward":{"label":"coins","amount":5}},{"id":"b","type":"MREC"},
        {"id":"x","type":"SPLASH"}],
        "metrics":{"sendIntervalSeconds":5,"metrics":{"SdkInit":{"sampleRate":0.5}}},
        "deviceConfig":{"cachedInitEnabled":false}}"""

    @Test
    fun configParsingAndCache() {
        // The cast throws, and so fails the test, if parsing returned a Failure.
        val config = (jsonToConfig(body) as CXResult.Success).value
        assertEquals("http://a/m", config.sdkMetricsEndpointUrl)
        // "nobody" maps to no AdNetwork, so only the CloudX bidder is left.
        assertEquals(setOf(AdNetwork.CloudX), config.bidders.keys)
        assertEquals("v", config.bidders.getValue(AdNetwork.CloudX).initData.getString("k"))
        assertEquals(5, (config.adUnits.getValue("r") as Config.AdUnit.Rewarded).reward.amount)
        // Type "MREC" is parsed as an AdView with isMrec set, not as a separate unit kind.
        assertTrue((config.adUnits.getValue("b") as Config.AdUnit.AdView).isMrec)
        // Only "r" and "b" remain: the SPLASH unit is skipped rather than failing the whole parse.
        assertEquals(setOf("r", "b"), config.adUnits.keys)
        assertEquals(0.5, config.metrics.metrics.getValue("SdkInit").sampleRate, 0.0)
        // rawJson keeps the exact input text; the cache check further down compares against it.
        assertEquals(body, config.rawJson)
        // Text that is not JSON gives a Failure with NETWORK_INVALID_RESPONSE instead of throwing.
        assertEquals(
            CloudXErrorCode.NETWORK_INVALID_RESPONSE,
            (jsonToConfig("not json") as CXResult.Failure).error.code,
        )

        // A config announced inside an auction response.
        assertEquals(EnvelopeParse.Absent, parseConfigEnvelope("""{"id":"a"}"""))
        // The cloudx_config key with no config inside counts as Malformed, which is kept apart
        // from Absent.
        assertTrue(parseConfigEnvelope("""{"cloudx_config":{}}""") is EnvelopeParse.Malformed)
        val present = parseConfigEnvelope("""{"cloudx_config":{"config":$body,"revision":{"version":3}}}""")
        // The revision's version is read as a Long, 3L here.
        assertEquals(3L, (present as EnvelopeParse.Present).revision?.version)

        // A fresh temp directory, so the store starts empty on every run.
        val store = ConfigCacheStore(Files.createTempDirectory("cache").toFile())
        store.write("key-a", "{}")
        assertEquals("{}", store.read("key-a"))
        assertNull(store.read("key-b"))
        // Reading key-b returned null and also cleared key-a's entry, so an entry lives only as
        // long as it is read under its own key.
        assertNull("another key's read wipes the entry", store.read("key-a"))

        // A config that turns cached init off is not kept.
        val repository = CachedConfigRepository(store)
        // cachedInitEnabled is false, so nothing is written and key-a stays empty.
        repository.applyLiveFetch("key-a", config)
        assertNull(store.read("key-a"))
        val cacheableBody = body.replace("\"cachedInitEnabled\":false", "\"cachedInitEnabled\":true")
        repository.applyLiveFetch("key-a", (jsonToConfig(cacheableBody) as CXResult.Success).value)
        // readCachedConfig is a suspend call, hence runBlocking. The stored text comes back
        // exactly as it was written.
        assertEquals(cacheableBody, runBlocking { repository.readCachedConfig("key-a") }?.rawJson)

        // A config applied in session reaches the rewires after the initial one.
        val configStore = ConfigStore(ConfigSnapshot(config, null, 0, null, 0), inSessionConfigApplyEnabled = true)
        // Unlimited capacity keeps the rewire's send from suspending and keeps the snapshots in
        // arrival order.
        val rewired = Channel<ConfigSnapshot>(Channel.UNLIMITED)
        val coordinator = ConfigApplyCoordinator(configStore, listOf(ConfigRewire { rewired.send(it) }), CoroutineScope(Dispatchers.Default))
        // Started before the apply so that it sees both the initial snapshot and the applied one.
        coordinator.start()
        // Differs from body only in the metrics endpoint.
        val moved = (jsonToConfig(body.replace("http://a/m", "http://b/m")) as CXResult.Success).value
        configStore.applyCandidate(moved, null, ApplySource.BackgroundRefresh)
        // The timeout turns a missing rewire into a failure instead of a hang. The generations are
        // expected in order: 0 for the initial snapshot, 1 for the applied candidate.
        runBlocking { withTimeout(5_000) { assertEquals(listOf(0L, 1L), List(2) { rewired.receive().generation }) } }
        // Stops the coordinator, whose Default-dispatcher scope is never cancelled in this test.
        coordinator.stop()
    }

    @Test
    fun retrySchedule() {
        val bases = (0..8).map { InitRetrySchedule.baseDelayMs(it) }
        // 2 s for attempts 0 to 2, then 5, 10, 20 and 40 s, then capped at 60 s from attempt 7 on.
        assertEquals(listOf(2_000L, 2_000, 2_000, 5_000, 10_000, 20_000, 40_000, 60_000, 60_000), bases)
        // Attempt 3 has a 5,000 ms base. A draw of 0.0 gives 4,000 ms (80 %) and a draw of 0.999
        // lands just under 6,000 ms (about 120 %), so the jitter spreads the delay around the
        // base.
        assertEquals(4_000L, InitRetrySchedule.delayMs(3) { 0.0 })
        assertTrue(InitRetrySchedule.delayMs(3) { 0.999 } in 5_900L..6_000L)

        // start keeps the callback so the test can fire it by hand. timedRetry set to false makes
        // a wait end only on a trigger.
        val triggers = object : RetryTriggers {
            var onTrigger: (() -> Unit)? = null
            var timedRetry = true
            override fun start(onTrigger: () -> Unit) { this.onTrigger = onTrigger }
            override fun stop() { onTrigger = null }
            override fun allowsTimedRetry() = timedRetry
        }
        val asked = mutableListOf<Int>()
        // Records each attempt index it is asked about and answers 30 ms, so elapsed waits finish
        // quickly.
        val backoff = RetryBackoff(triggers) { asked += it; 30L }
        runBlocking {
            backoff.awaitNextAttempt()
            backoff.awaitNextAttempt()
            assertEquals("each elapsed wait escalates", listOf(0, 1), asked)
            // A trigger (network back, app in front) ends the wait at once and resets the schedule.
            backoff.retryNow()
            // The delay is still asked for index 2 before the pending trigger ends the wait. The
            // 600,000 ms retry-after is not waited out: the 1-second timeout would fail first.
            withTimeout(1_000) { backoff.awaitNextAttempt(retryAfterMs = 600_000) }
            backoff.awaitNextAttempt()
            // The index after the trigger is 0 again, which shows the schedule was reset.
            assertEquals(listOf(0, 1, 2, 0), asked)
            // In the background, a wait ends only on a trigger.
            triggers.timedRetry = false
            // Relies on the backoff having called start, which stored onTrigger. If it were null,
            // nothing would fire and the wait below would time out.
            val waiting = Thread { Thread.sleep(100); triggers.onTrigger?.invoke() }.apply { start() }
            withTimeout(2_000) { backoff.awaitNextAttempt() }
            // Lets the trigger thread finish before the test returns.
            waiting.join()
        }
    }

    @Test
    fun errorCodes() {
        // Checks every code with a default error, in declaration order. Only these four count as
        // terminal on their own.
        val terminal = CloudXErrorCode.entries.filter { it.toCloudXError().isTerminalInitError() }
        assertEquals(
            listOf(
                CloudXErrorCode.INVALID_APP_KEY, CloudXErrorCode.SDK_DISABLED,
                CloudXErrorCode.NO_NETWORKS_CONFIGURED, CloudXErrorCode.NO_ADAPTERS_FOUND,
            ),
            terminal,
        )
        // A non-terminal code becomes terminal when its cause is MissingAuctionEndpointException.
        assertTrue(
            CloudXErrorCode.NETWORK_INVALID_RESPONSE.toCloudXError(cause = MissingAuctionEndpointException())
                .isTerminalInitError(),
        )
        // Every entry has a distinct numeric code.
        assertEquals(CloudXErrorCode.entries.size, CloudXErrorCode.entries.map { it.code }.toSet().size)

        // Builds an OkHttp response with the given status, headers and an empty body, and maps it
        // with toResult. 2xx answers become Unit successes, and 204 goes through the standard
        // no-content handler.
        fun answer(code: Int, vararg headers: Pair<String, String>): CXResult<Unit> = runBlocking {
            val response = Response.Builder()
                .request(Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("")
                .apply { headers.forEach { (k, v) -> header(k, v) } }
                .body("".toResponseBody()).build()
            @Suppress("UNCHECKED_CAST")
            response.toResult(
                onOk = { _, _ -> Unit.toSuccess() },
                onNoContent = { r, b -> standardCloudXNoContentHandler()(r, b) as CXResult<Unit> },
                authFailureCode = CloudXErrorCode.INVALID_APP_KEY,
            )
        }
        fun errorOf(result: CXResult<Unit>) = (result as CXResult.Failure).error

        // 401 gives whatever authFailureCode the caller passed in.
        assertEquals(CloudXErrorCode.INVALID_APP_KEY, errorOf(answer(401)).code)
        // A 204 carrying the X-CloudX-Status header SDK_DISABLED is told apart from a plain 204,
        // which means NO_FILL.
        assertEquals(CloudXErrorCode.SDK_DISABLED, errorOf(answer(204, "X-CloudX-Status" to "SDK_DISABLED")).code)
        assertEquals(CloudXErrorCode.NO_FILL, errorOf(answer(204)).code)
        assertEquals(CloudXErrorCode.NETWORK_SERVER_ERROR, errorOf(answer(503)).code)
        val throttled = errorOf(answer(429, "Retry-After" to "7"))
        assertEquals(CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS, throttled.code)
        // Retry-After is read in seconds: "7" becomes 7,000 ms.
        assertEquals(7_000L, throttled.retryAfterMs())
    }
}
