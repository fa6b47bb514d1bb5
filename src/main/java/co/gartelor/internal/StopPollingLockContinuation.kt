/*
 * Holds the resume state of SdkStateStore.stopPolling: when the awaited step finishes,
 * invokeSuspend records its result, marks the frame as resumed and calls stopPolling again with
 * this same object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.gartelor.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex

/**
 * Resume state for stopPolling. The mutex field keeps the Mutex reachable after stopPolling
 * resumes.
 */
internal class StopPollingLockContinuation(
    private val host: SdkStateStore,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    @JvmField var mutex: Mutex? = null

    var result: Result<Any?> = Result.success(null)
    var stateBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // OR sets only the sign bit and keeps the rest, e.g. 2 becomes Int.MIN_VALUE + 2.
        stateBits = stateBits or Integer.MIN_VALUE
        return host.stopPolling(this)
    }
}
