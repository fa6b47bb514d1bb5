/*
 * Holds the suspended state of Gartelor.engage, which is the stored result, a label and a saved
 * Context. Each resumption stores the Result, sets the sign bit of label and calls engage again
 * with a null first argument and this object. The file-level suppression is needed because
 * ContinuationImpl is internal to the Kotlin standard library.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.gartelor.internal

import android.content.Context
import co.gartelor.sdk.api.Gartelor
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class EngageContinuation(
    val gartelor: Gartelor,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    var context: Context? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return gartelor.engage(null, this)
    }
}
