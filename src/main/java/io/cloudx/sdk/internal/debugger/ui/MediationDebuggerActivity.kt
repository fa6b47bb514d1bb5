package io.cloudx.sdk.internal.debugger.ui

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.DebuggerTestModeStore
import io.cloudx.sdk.internal.initialization.AdapterInitStatus

/**
 * The mediation debugger's screen: the SDK's session and each adapter's init status, live, and
 * the test mode that the next init asks the server for.
 */
class MediationDebuggerActivity : DebuggerListActivity() {

    /** The test mode asked for from this screen; null until a row is tapped. */
    private var requestedTestMode: Boolean? = null

    override fun screenTitle(snapshot: DebuggerSnapshot?): String = "Mediation Debugger"

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> = buildList {
        add(section("SDK"))
        add(detail("Initialized", true.yesNo(), DebuggerRow.Status.Ok))
        add(detail("App key", snapshot.appKey))
        add(detail("Account", snapshot.accountName))
        add(detail("Test mode", snapshot.testMode.yesNo()))
        add(detail("Ad units", snapshot.adUnitCount.toString()))
        add(section("Adapters"))
        if (snapshot.adapters.isEmpty()) add(detail("None configured", null))
        for (adapter in snapshot.adapters) {
            val (value, status) = when {
                !adapter.installed -> "No adapter" to DebuggerRow.Status.Error
                adapter.status == AdapterInitStatus.Ready -> "Ready" to DebuggerRow.Status.Ok
                adapter.status == AdapterInitStatus.Failed -> "Failed" to DebuggerRow.Status.Error
                adapter.status == AdapterInitStatus.Initializing -> "Initializing" to DebuggerRow.Status.Warning
                // CloudX's own bids need no adapter init: the SDK renders them.
                adapter.network == AdNetwork.CloudX -> "Built in" to DebuggerRow.Status.Ok
                else -> "Not started" to DebuggerRow.Status.Warning
            }
            add(detail(adapter.network.networkName, value, status))
        }
        add(section("Next init"))
        for (testMode in listOf(true, false)) {
            val requested = requestedTestMode == testMode
            add(detail(
                if (testMode) "Test mode on" else "Test mode off",
                if (requested) "Requested" else null,
                if (requested) DebuggerRow.Status.Ok else null,
            ) { requestTestMode(testMode) })
        }
    }

    /** Kept until the next init takes it: that init fetches a fresh config in this test mode. */
    private fun requestTestMode(testMode: Boolean) {
        DebuggerTestModeStore.instanceIfPresent(this).request(testMode)
        requestedTestMode = testMode
        rerender()
    }
}
