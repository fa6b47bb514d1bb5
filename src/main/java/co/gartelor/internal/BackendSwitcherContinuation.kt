/*
 * Holds the suspended state of IdentifierResolver.resolveSafely; invokeSuspend stores the resumed
 * result, flags the label and calls that method again with this same object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.gartelor.internal

import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation of [IdentifierResolver.resolveSafely]; resuming it re-enters that method.
 */
internal class BackendSwitcherContinuation(
    private val owner: IdentifierResolver,
    completion: ContinuationImpl,
) :
    ContinuationImpl(completion) {
    var cachedKey  : String? = null
    var lastResult : Any?    = null
    var stateLabel : Int     = 0

    override fun invokeSuspend(lastResult: Result<Any?>): Any?
    {
        this.lastResult = lastResult
        // OR-ing with Int.MIN_VALUE sets only the sign bit, so the lower label bits stay
        // unchanged.
        stateLabel = stateLabel or Int.MIN_VALUE

        return owner.resolveSafely(null, null, this)
    }
}
