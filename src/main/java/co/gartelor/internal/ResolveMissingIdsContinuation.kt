/*
 * Resume state for IdentifierResolver.resolveMissingIds. invokeSuspend stores the result, sets the
 * sign bit of stateBits, and re-enters resolveMissingIds with two nulls and itself, passing back
 * its outcome.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.gartelor.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ResolveMissingIdsContinuation(
    private val host: IdentifierResolver,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    /**
     * These four slots keep values across a suspension, and this class itself does not touch them.
     */
    @JvmField var placementInfo: DeviceIdentity? = null
    var first: Any? = null
    var second: Any? = null
    @JvmField var name: String? = null

    var result: Result<Any?> = Result.success(null)
    var stateBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        stateBits = stateBits or Integer.MIN_VALUE
        return host.resolveMissingIds(null, null, this)
    }
}
