/*
 * Runs adapter work on the thread each adapter declares, and tears adapters down on the main
 * thread without letting a failure escape.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainImmediateContext

private val logger = CXLogger.forComponent("AdapterThreadDispatch")

/**
 * Runs [block] on the thread the adapter requires; any other requirement runs it in the caller's context.
 */
internal suspend fun <T> dispatchAdapterOperation(
    requirement: CloudXAdapterThreadRequirement,
    block: suspend () -> T,
): T = when (requirement) {
    // BACKGROUND work is moved to the IO context, so the caller's thread is not blocked.
    CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { block() }
    CloudXAdapterThreadRequirement.MAIN -> withMainImmediateContext { block() }
    else -> block()
}

/**
 * destroy runs inside the runOnMain block, and any Throwable it throws is logged rather than
 * rethrown.
 */
internal fun CloudXDestroyable.destroyOnMain() {
    ThreadUtils.runOnMain {
        try {
            destroy()
        } catch (t: Throwable) {
            logger.e("Adapter teardown failed", t)
        }
    }
}
