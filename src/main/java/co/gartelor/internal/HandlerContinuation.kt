/*
 * Holds the suspended state of SdkCore.syncStatus, with a result, a label and two boolean fields.
 * On each resumption it stores the Result, sets the sign bit of label and calls syncStatus again
 * with this object. The suppression is there because ContinuationImpl is internal to the standard
 * library.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.gartelor.internal

import kotlin.coroutines.jvm.internal.ContinuationImpl

class HandlerContinuation(
    val handler: SdkCore,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    var secondFlag: Boolean = false
    var firstFlag: Boolean = false

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        // The three boolean arguments are always false on re-entry.
        return handler.syncStatus(false, false, false, this)
    }
}
