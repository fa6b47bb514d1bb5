package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.initialization.AdapterInitStatus

/** The SDK's state as the debugger shows it, gathered from the live session. */
data class DebuggerSnapshot(
    val appKey: String,
    val accountName: String?,
    val testMode: Boolean,
    val adUnitCount: Int,
    val adapters: List<Adapter>,
) {
    /** A configured or installed network: whether this build has its adapter, and its init status. */
    data class Adapter(val network: AdNetwork, val installed: Boolean, val status: AdapterInitStatus)
}
