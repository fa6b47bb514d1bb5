/*
 * Continuation that resumes a suspended invokeOnLinkFailed call on a Gartelor instance: it saves
 * the resumed value, marks the label, then calls the function again with itself so the call
 * continues from its saved state; the suppressions give access to ContinuationImpl and
 * Result.value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.gartelor.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

internal class LinkFailureContinuation(val gartelor: co.gartelor.sdk.api.Gartelor, completion: kotlin.coroutines.Continuation<Any?>?) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    internal var result: kotlin.Any? = null
    internal var label = 0
    override fun invokeSuspend(result: kotlin.Result<kotlin.Any?>): kotlin.Any? {
        this.result = result.value
        // High bit tells the suspended call to resume its own state machine from this continuation
        label = label or Int.MIN_VALUE
        @Suppress("UNCHECKED_CAST")
        val outcome = (gartelor::invokeOnLinkFailed as (Any?, Continuation<Any?>) -> Any?)(null, this)
        if (outcome === COROUTINE_SUSPENDED) {
            return outcome
        }
        return outcome
    }

}
