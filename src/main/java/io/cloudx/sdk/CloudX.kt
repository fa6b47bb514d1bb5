package io.cloudx.sdk

import android.content.Context
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.debugger.MediationDebugger

/** The SDK's public entry. */
object CloudX {
    /**
     * Starts the SDK: the config is fetched for [configuration]'s app key (a cached one serves at
     * once and is refreshed behind), and [listener] hears the outcome on the main thread.
     */
    @JvmStatic
    fun initialize(context: Context, configuration: CloudXInitializationConfiguration, listener: CloudXInitializationListener?) {
        CXSdk.instance.initialize(context, configuration, listener)
    }

    /** Stops the SDK and all it started; a later [initialize] starts afresh. */
    @JvmStatic
    fun deinitialize() {
        CXSdk.instance.deinitialize()
    }

    /** Opens the mediation debugger: the SDK's and its adapters' state, live while the SDK is initialized. */
    @JvmStatic
    fun showMediationDebugger(context: Context) {
        MediationDebugger.show(context)
    }
}
