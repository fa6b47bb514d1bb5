package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CompletableDeferred

/**
 * Lets an adapter's load start its network request at most once. [check] runs the start under its
 * own rules: it calls `commit` to let the start happen, or returns the error that denies it, which
 * then completes [deniedStart]. After [close] no start is allowed.
 */
internal class NetworkRequestStartGate(
    private val check: (commit: () -> Unit) -> CloudXError? = { commit -> commit(); null },
) {
    @Volatile
    var didStart = false
        private set

    private var closed = false

    /** Completed with the failure when a start was denied. */
    val deniedStart = CompletableDeferred<CXResult.Failure>()

    fun tryStart(): Boolean = synchronized(this) {
        if (closed || deniedStart.isCompleted) return false
        if (didStart) return true
        val error = check { didStart = true }
        if (error != null) deniedStart.complete(CXResult.Failure(error))
        didStart
    }

    fun close() = synchronized(this) { closed = true }
}
