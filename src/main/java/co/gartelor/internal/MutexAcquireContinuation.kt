/*
 * Keeps the intermediate values, Mutex and flag of MessagePoller.pollOnce alive across
 * suspensions. It resumes by storing the outcome and calling pollOnce again with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.gartelor.internal

import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation for [MessagePoller.pollOnce].
 */
internal class MutexAcquireContinuation(
    private val owner: MessagePoller,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var savedState: Any? = null
    var savedValue: Any? = null
    var savedItem: Any? = null
    var mutex: Mutex? = null
    var savedFlag: Boolean = false
    var label: Int = 0
    var result: Result<Any?> = Result.success(null)

    /**
     * The top bit of label is set while the lower bits keep the step to resume at.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.pollOnce(this)
    }
}
