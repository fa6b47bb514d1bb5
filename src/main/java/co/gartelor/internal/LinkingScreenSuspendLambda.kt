/*
 * Suspend block with one argument that dismisses the LINKING screen through SdkCore.dismissScreen
 * and completes with Unit. It completes either directly or after a later resume. The label field
 * selects between the first run and the resumed run.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package co.gartelor.internal

import co.gartelor.sdk.api.GartelorScreen
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class LinkingScreenSuspendLambda(
    private val host: SdkCore,
    completion: Continuation<Any?>?,
) : SuspendLambda(1, completion), (Any?) -> Any? {

    private var label = 0

    override fun create(completion: Continuation<*>): Continuation<Unit> {
        return LinkingScreenSuspendLambda(host, completion as Continuation<Any?>)
    }

    override fun invoke(p1: Any?): Any? {
        // The only argument is the completion continuation, and a fresh copy is started with it,
        // so this instance's label never advances.
        return LinkingScreenSuspendLambda(host, p1 as Continuation<Any?>).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                // Rethrows a failure that was handed in at start, before any work is done.
                result.getOrThrow()
                // Set before the call, so a later resume enters branch 1 instead of dismissing the
                // screen a second time.
                label = 1
                if (host.dismissScreen(GartelorScreen.LINKING, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            // Reached only after dismissScreen suspended. A failure is rethrown, and success falls
            // through to return Unit.
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
