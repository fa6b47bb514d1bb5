/*
 * Resumes a suspended EventDispatcher.stopPeriodicSending call and keeps its Mutex and step label
 * between suspensions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.gartelor.internal

import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation for [EventDispatcher.stopPeriodicSending].
 */
internal class StopPeriodicSendingContinuation(
    private val owner: EventDispatcher,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var mutex: Mutex? = null
    var label: Int = 0
    var result: Result<Any?> = Result.success(null)

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The step number stays in the low bits beneath the flag set here.
        label = label or Int.MIN_VALUE
        return owner.stopPeriodicSending(this)
    }
}
