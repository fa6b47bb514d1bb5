/*
 * Resume state for InAppScreenPresenter.awaitActivity. The nullable slots keep values across a
 * suspension and are not read here. On resume it records the result, sets the sign bit of
 * stateBits, and calls awaitActivity again with nine nulls and itself, returning that call's value
 * or the suspension marker.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.gartelor.internal

import java.io.Serializable
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class SuspendStateContinuation(
    private val host: InAppScreenPresenter,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    /**
     * This class only declares these slots, which include the plain and serializable values, two
     * suspend blocks, two lambdas and two shared refs. No code in this class assigns or reads
     * them.
     */
    @JvmField var first: Any? = null
    @JvmField var second: Any? = null
    @JvmField var serializableResult: Serializable? = null
    @JvmField var value: Any? = null
    @JvmField var suspendBlockA: SuspendLambda? = null
    @JvmField var suspendBlockB: SuspendLambda? = null
    @JvmField var lambdaA: Lambda? = null
    @JvmField var lambdaB: Lambda? = null
    @JvmField var flagRef: Ref.BooleanRef? = null
    @JvmField var valueRef: Ref.ObjectRef<Any?>? = null

    var result: Result<Any?> = Result.success(null)
    var stateBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        stateBits = stateBits or Integer.MIN_VALUE
        // The nine arguments are all null; only the continuation passed last is meaningful here.
        return host.awaitActivity(null, null, null, null, null, null, null, null, null, this)
    }
}
