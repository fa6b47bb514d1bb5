/*
 * Checks SdkMonitor against an HttpServer bound to a free local port, which acts as the Sentry
 * endpoint. The monitoring DSN system property points the monitor at that server, and every
 * request's path and gunzipped body is queued for the test to read. One test arms the monitor
 * directly by region, and one through the SDK's own failures. The third checks
 * MonitoringPayloadSanitizer's length limits. After each test the monitor is closed, the property
 * cleared and the server stopped.
 */
package com.usercentrics.sdk.monitoring

import com.sun.net.httpserver.HttpServer
import com.usercentrics.gpp.core.errors.GppFieldError
import com.usercentrics.sdk.unity.UsercentricsUnity
import com.usercentrics.sdk.v2.location.data.UsercentricsLocation
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkMonitorTest {
    /**
     * Port 0 lets the system pick a free port, read back from server.address when the DSN is
     * built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val received = LinkedBlockingQueue<String>()

    @Before
    fun startSentryServer() {
        // Sentry's HTTP transport posts each envelope to /api/<project>/envelope/.
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().let {
                if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") {
                    // Bodies sent with gzip Content-Encoding are unpacked, so the text checks
                    // below see plain JSON.
                    GZIPInputStream(it.inputStream()).readBytes()
                } else {
                    it
                }
            }
            received.add("${exchange.requestURI} ${String(body)}")
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        // The last path segment of the DSN, 42, is the project, so envelopes are expected under
        // /api/42/envelope/.
        System.setProperty("usercentrics.monitoring.dsn", "http://key@127.0.0.1:${server.address.port}/42")
    }

    @After
    fun stop() {
        // Closing the monitor leaves it unarmed for the next test.
        SdkMonitor.close()
        System.clearProperty("usercentrics.monitoring.dsn")
        server.stop(0)
    }

    @Test
    fun armsOnlyInAnAllowedRegionAndSendsCapturedExceptions() {
        // Arming is refused in DE, when offline, and when not active; only the US call below with
        // both set allows it.
        assertFalse(SdkMonitorArming.armIfRegionAllowed(UsercentricsLocation("DE"), "s", isOffline = false, isActive = true))
        assertFalse(SdkMonitorArming.armIfRegionAllowed(UsercentricsLocation("US"), "s", isOffline = true, isActive = true))
        assertFalse(SdkMonitorArming.armIfRegionAllowed(UsercentricsLocation("US"), "s", isOffline = false, isActive = false))
        assertFalse(SdkMonitor.isInitializedForTesting())

        assertTrue(SdkMonitorArming.armIfRegionAllowed(UsercentricsLocation("US"), "settings-7", isOffline = false, isActive = true))
        // The exception is captured with an operation tag and flushed within
        // CRASH_FLUSH_TIMEOUT_MS.
        SdkMonitor.captureAndFlush(IllegalStateException("storage broke"), mapOf("operation" to "save"), CRASH_FLUSH_TIMEOUT_MS)

        // Waits up to ten seconds; if nothing arrives poll returns null and !! fails the test.
        val sent = received.poll(10, TimeUnit.SECONDS)!!
        assertTrue(sent, sent.startsWith("/api/42/envelope/"))
        // The envelope carries the message, the settings id given when arming, and the operation
        // tag.
        assertTrue(sent, "storage broke" in sent && "settings-7" in sent && "\"operation\":\"save\"" in sent)
    }

    @Test
    fun armedSdkReportsWhatItThrowsWithTheBreadcrumbsOfItsSteps() {
        // A null context with a US location and a ruleSetId is the setup the test expects to arm
        // the monitor.
        UsercentricsUnity.init(null, """{"ruleSetId":"rules-9","location":{"countryCode":"US"},
            "settings":{"services":[{"templateId":"ads","dataProcessor":"Ads"}]}}""")
        UsercentricsUnity.acceptAllFirstLayerForGDPR()
        UsercentricsUnity.restoreUserSession(UsercentricsUnity.getControllerId())
        // The unknown GPP field is thrown to the caller, and the test expects it also to be
        // reported.
        assertThrows(GppFieldError::class.java) {
            UsercentricsUnity.setGPPConsent("""{"sectionName":"usnat","fieldName":"Nothing","value":1}""")
        }

        val sent = received.poll(10, TimeUnit.SECONDS)!!
        // Besides the error and tags, the report must carry breadcrumbs from the steps before it:
        // init, the consent decision and the session restore.
        listOf(
            "GPP field 'usnat.Nothing'", "\"operation\":\"setGPPConsent\"", "\"settings_id\":\"rules-9\"",
            "initialize: ready", "EXPLICIT decision: 1 of 1 services on", "restoreUserSession: restoring",
        ).forEach { assertTrue(sent, it in sent) }
    }

    @Test
    fun sanitizerTruncatesTagsByKeyAndFlattensBreadcrumbs() {
        val long = "x".repeat(20_000)
        // The same 20,000-character value is cut to 16,384 for the settings-id tag but to 2,048
        // for screen.
        assertEquals(16_384, MonitoringPayloadSanitizer.sanitizeTag("Settings_ID", long).length)
        assertEquals(2048, MonitoringPayloadSanitizer.sanitizeTag("screen", long).length)
        // A short tag map comes back equal to the one passed in.
        assertEquals(mapOf("operation" to "ok"), MonitoringPayloadSanitizer.sanitizeTags(mapOf("operation" to "ok")))

        assertEquals("a b", MonitoringPayloadSanitizer.sanitizeBreadcrumbMessage("a\nb"))
        // 3,000 lines of "y\n" are 6,000 characters; newlines become spaces and the result is cut
        // to 4,096.
        assertEquals(4096, MonitoringPayloadSanitizer.sanitizeBreadcrumbMessage("y\n".repeat(3000)).length)
    }
}
