/*
 * Carries a suspended LinkingController.withStatusLock call: its step label, saved state, saved
 * block and a coroutine context element. On resumption it re-enters withStatusLock with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.gartelor.internal

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation for [LinkingController.withStatusLock].
 */
internal class SdkContinuation(
    private val sdk: LinkingController,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var label: Int = 0
    var savedState: Any? = null
    var savedBlock: Any? = null
    var contextElement: CoroutineContext.Element? = null
    var result: Result<Any?> = Result.success(null)

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        // Only this continuation carries data into the call; the block argument is passed as null.
        return sdk.withStatusLock(null, this)
    }
}
