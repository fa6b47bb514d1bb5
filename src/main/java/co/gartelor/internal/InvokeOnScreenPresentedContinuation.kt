/*
 * Resumes Gartelor.invokeOnScreenPresented after it suspends. invokeSuspend stores the delivered
 * result, flags stateBits, then calls the method again with itself and hands back either the plain
 * value or the suspension marker to the base continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Resume state for Gartelor.invokeOnScreenPresented.
 */
internal class InvokeOnScreenPresentedContinuation(
    private val gartelor: Gartelor,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    /**
     * Holds the most recent result delivered by a resume.
     */
    var result: Result<Any?> = Result.success(null)
    var stateBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit, so the re-entered call receives this object already marked as resumed
        // rather than freshly created.
        stateBits = stateBits or Integer.MIN_VALUE
        val outcome = gartelor.invokeOnScreenPresented(null, this)
        if (outcome === COROUTINE_SUSPENDED) {
            return outcome
        }
        // The caller expects the plain value; the base continuation wraps it in a Result
        return outcome
    }
}
