/*
 * Resume state for SdkCore.startLinking. On resume it records the result, sets the sign bit of
 * stateBits, and re-enters startLinking with null arguments and itself. It returns whatever that
 * call yields, including the suspension marker.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.gartelor.internal

import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class PlacementContinuation(
    private val host: SdkCore,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    /**
     * This class never reads or writes these six slots. They sit on the continuation so that their
     * values outlive a suspension.
     */
    @JvmField var savedContext: Any? = null
    @JvmField var savedPlacementType: Any? = null
    @JvmField var savedString: String? = null
    @JvmField var savedUuid: UUID? = null
    @JvmField var savedExtraString: String? = null
    @JvmField var savedFlag: Boolean = false

    var result: Result<Any?> = Result.success(null)
    var stateBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        stateBits = stateBits or Integer.MIN_VALUE
        return host.startLinking(null, null, this)
    }
}
