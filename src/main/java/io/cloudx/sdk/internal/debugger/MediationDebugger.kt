package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.debugger.ui.MediationDebuggerActivity
import io.cloudx.sdk.internal.initialization.InitializationState
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** The mediation debugger: its screen runs on the SDK's live session, the initialized one. */
internal object MediationDebugger {

    private val session: CXSdkContext?
        get() = CXSdk.instanceOrNull?.sdkContext

    /** Opens the debugger screen; without a session it closes at once. */
    fun show(context: Context) {
        val intent = Intent(context, MediationDebuggerActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun hasSession(): Boolean = session != null

    /** The session's state now; null once there is no session. */
    @Suppress("UNUSED_PARAMETER")
    fun snapshot(context: Context): DebuggerSnapshot? {
        val session = session ?: return null
        val config = session.configStore.current.config
        val factories = session.adapterFactories
        val networks = (config.bidders.keys + factories.networks).sortedBy { it.ordinal }
        return DebuggerSnapshot(
            appKey = session.configuration.appKey,
            accountName = config.accountName,
            testMode = config.deviceConfig.test,
            adUnitCount = config.adUnits.size,
            adapters = networks.map { network ->
                DebuggerSnapshot.Adapter(
                    network = network,
                    installed = network == AdNetwork.CloudX || network in factories.networks,
                    status = session.adapterReadiness.statusOf(network),
                )
            },
        )
    }

    /** Signals on every change of the SDK's state and of its adapters' readiness, at once on collection. */
    @OptIn(ExperimentalCoroutinesApi::class)
    @Suppress("UNUSED_PARAMETER")
    fun changes(context: Context): Flow<Unit> {
        val sdk = CXSdk.instanceOrNull ?: return flowOf(Unit)
        return sdk.initState.flatMapLatest { state ->
            (state as? InitializationState.Initialized)?.sdkContext?.adapterReadiness?.revision?.map { }
                ?: flowOf(Unit)
        }
    }
}
