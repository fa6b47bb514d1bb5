/*
 * Robolectric tests for CloudX's mediation debugger screen, run against a local CloudXAdService.
 * Each session test points CXDebugConfig.initServer at that server, initializes CloudX with an app
 * key and waits for the callback. It then opens MediationDebuggerActivity through
 * CloudX.showMediationDebugger and reads the screen's ListView rows as DebuggerRow.Detail values.
 * tearDown deinitializes CloudX after every test, so no session carries over into the next test.
 */
package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.view.ViewGroup
import android.widget.ListView
import cloudx.adservice.CloudXAdService
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.internal.debugger.ui.DebuggerRow
import io.cloudx.sdk.internal.debugger.ui.MediationDebuggerActivity
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class MediationDebuggerTest {

    /**
     * JUnit builds a new instance for each test, so each test gets a fresh resumed Activity. It is
     * the context for initialize and the screen the debugger is launched from.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() = CloudX.deinitialize()

    private fun initialize(key: String) {
        var initialized = false
        CloudX.initialize(host, CloudXInitializationConfiguration(key), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXInitializationConfiguration) { initialized = true }
            // An init failure becomes an AssertionError that carries the SDK's formatted message.
            override fun onInitializationFailed(error: CloudXError) = throw AssertionError(error.formattedMessage)
        })
        // The loop polls for up to 30 s. Each pass idles the main looper so callbacks posted there
        // can run, then sleeps 20 ms so background work, such as the HTTP call to the local
        // server, can progress. If the deadline passes, the assertTrue below fails.
        val deadline = System.currentTimeMillis() + 30_000
        while (!initialized && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue(initialized)
    }

    /** Opens the debugger from CloudX's entry; its screen and the screen's list. */
    private fun openScreen(): Pair<MediationDebuggerActivity, ListView> {
        CloudX.showMediationDebugger(host)
        // Under Robolectric the started intent is only recorded and no activity is created. The
        // test takes that intent and builds the screen itself.
        val intent = shadowOf(host).nextStartedActivity
        val screen = Robolectric.buildActivity(MediationDebuggerActivity::class.java, intent).setup().get()
        // This runs anything the screen posted while setting up, before the rows are read.
        ShadowLooper.idleMainLooper()
        // The list is taken as the first child of the first child of the content view. A change to
        // the screen's layout breaks this cast.
        return screen to (screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ListView
    }

    @Test
    fun opensOnTheLiveSessionAndListsTheAdapters() {
        CloudXAdService(listOf(CloudXAdService.AdUnit("inter", "INTERSTITIAL")), networks = listOf("cloudx", "meta", "unityads")).use { service ->
            CXDebugConfig.initServer = CXInitServer.Custom(service.initUrl)
            initialize("debugger-key")
            val (screen, list) = openScreen()
            // Only Detail rows are kept; other row kinds drop out through the safe cast.
            val details = (0 until list.adapter.count).mapNotNull { list.adapter.getItem(it) as? DebuggerRow.Detail }
            assertEquals(DebuggerRow.Detail("App key", "debugger-key"), details.first { it.title == "App key" })
            assertEquals(DebuggerRow.Detail("cloudx", "Built in", DebuggerRow.Status.Ok), details.first { it.title == "cloudx" })
            assertEquals(DebuggerRow.Detail("meta", "Ready", DebuggerRow.Status.Ok), details.first { it.title == "meta" })
            assertEquals(DebuggerRow.Detail("unityads", "No adapter", DebuggerRow.Status.Error), details.first { it.title == "unityads" })

            // The session ends: the open screen closes on the next change.
            CloudX.deinitialize()
            // This lets the screen react to the deinitialize on the main looper.
            ShadowLooper.idleMainLooper()
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun testModeAskedOnTheScreenIsTheNextInits() {
        CloudXAdService(listOf(CloudXAdService.AdUnit("inter", "INTERSTITIAL")), networks = listOf("cloudx")).use { service ->
            CXDebugConfig.initServer = CXInitServer.Custom(service.initUrl)
            initialize("debugger-test-mode-key")
            val (_, list) = openScreen()
            val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? DebuggerRow.Detail)?.title == "Test mode on" }
            // Clicking a freshly built view of the row stands in for a user's tap.
            list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
            assertEquals("Requested", (list.adapter.getItem(row) as DebuggerRow.Detail).value)
            CloudX.deinitialize()

            // The config this key cached would serve the next init; the request makes it fetch in
            // test mode, its retry after a 503 too, and the server's answer puts the session in test mode.
            service.failNextInits = 1
            initialize("debugger-test-mode-key")
            // The testMode field is read from each non-blank init body; opt gives null where it is
            // absent. With failNextInits = 1 there are three bodies. The first session's init had
            // no testMode; the second init's 503 attempt and its retry both send true.
            val inits = service.bodies("/sdk/init").filter { it.isNotBlank() }.map { JSONObject(it).opt("testMode") }
            assertEquals(listOf(null, true, true), inits)
            val rows = openScreen().second.adapter
            assertEquals("true", (0 until rows.count).mapNotNull { rows.getItem(it) as? DebuggerRow.Detail }.first { it.title == "Test mode" }.value)
        }
    }

    @Test
    fun closesWithoutASession() {
        // The screen is built without an intent and with no CloudX session; setup finishes it at
        // once.
        val screen = Robolectric.buildActivity(MediationDebuggerActivity::class.java).setup().get()
        assertTrue(screen.isFinishing)
    }
}
