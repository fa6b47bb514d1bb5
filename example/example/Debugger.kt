/*
 * Initializes CloudX against an ad service offering two networks, opens the mediation debugger and
 * builds the started screen from the captured intent. It prints the screen's rows and taps the
 * Test mode on row, then checks that deinitializing finishes the screen and that the next init
 * request body carries testMode.
 */
package example

import android.view.ViewGroup
import android.widget.ListView
import cloudx.adservice.CloudXAdService
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.internal.debugger.ui.DebuggerRow
import io.cloudx.sdk.internal.debugger.ui.MediationDebuggerActivity
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The mediation debugger opened after init lists the SDK's and adapters' state and closes on
 * deinit; the test mode asked for on it is the next init's.
 */
@Suppress("DEPRECATION")
fun mediationDebugger() {
    println("== ad mediation SDK: CloudX.showMediationDebugger")
    CloudXAdService(listOf(CloudXAdService.AdUnit("interstitial-main", "INTERSTITIAL")), networks = listOf("cloudx", "meta")).use { service ->
        CXDebugConfig.initServer = CXInitServer.Custom(service.initUrl)
        val host = UnityPlayer.currentActivity
        initializeCloudX(host, "debugger-app-key")
        CloudX.showMediationDebugger(host)
        // The shadow only records the start, so the screen is built from that intent with
        // Robolectric.
        val intent = shadowOf(host).nextStartedActivity
        println("started: ${intent?.component?.className}")
        val screen = Robolectric.buildActivity(MediationDebuggerActivity::class.java, intent).setup().get()
        idle()
        println("screen: ${screen.title}")
        // Takes the list to be the first child of the content view's first child; any other layout
        // makes these casts throw.
        val list = (screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ListView
        for (i in 0 until list.adapter.count) {
            when (val row = list.adapter.getItem(i)) {
                is DebuggerRow.Section -> println("  [${row.title}]")
                is DebuggerRow.Detail -> println("  ${row.title}: ${row.value.orEmpty()}" + (row.status?.let { " ($it)" } ?: "") + (row.onClick?.let { " >" } ?: ""))
            }
        }
        // first throws NoSuchElementException when no Detail row has that title.
        val testModeOn = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? DebuggerRow.Detail)?.title == "Test mode on" }
        list.performItemClick(list.adapter.getView(testModeOn, null, list), testModeOn, testModeOn.toLong())
        println("tapped \"Test mode on\": ${(list.adapter.getItem(testModeOn) as DebuggerRow.Detail).value}")
        CloudX.deinitialize()
        idle()
        println("after deinitialize, screen finishing: ${screen.isFinishing}")
        initializeCloudX(host, "debugger-app-key")
        // The last non-blank /sdk/init body belongs to the re-init; opt answers null when testMode
        // is absent.
        val lastInit = JSONObject(service.bodies("/sdk/init").last { it.isNotBlank() })
        println("the next init asked the server for testMode=${lastInit.opt("testMode")}")
        CloudX.deinitialize()
    }
}
