/*
 * Suspend block with two arguments that ignores its first argument. It takes the host's
 * appLifecycleTracker, runs ForegroundCheckLambda with it on Dispatchers.Main, and completes with
 * Unit. Branch 0 starts the main-thread work, and branch 1 handles the resume once that work has
 * suspended and finished.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package co.gartelor.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainDispatchSuspendLambda(
    private val host: SdkCore,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), (Any?, Any?) -> Any? {

    private var label = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return MainDispatchSuspendLambda(host, completion as Continuation<Any?>)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 is unused; p2 is the completion that the fresh copy reports to.
        return MainDispatchSuspendLambda(host, p2 as Continuation<Any?>).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                // Read once, before the switch to the main dispatcher, and passed into the block.
                val tracker: SdkWebViewHost = host.appLifecycleTracker
                // Set before starting the block, so the resume after suspension lands in branch 1
                // and does not rerun the check.
                label = 1
                // The cast lets withContext accept the block as a suspend CoroutineScope receiver
                // function.
                val block = ForegroundCheckLambda(tracker, null) as suspend CoroutineScope.() -> Unit
                // Runs the block on the main dispatcher and resumes this lambda afterwards
                val outcome = suspend { withContext(Dispatchers.Main, block) }.startCoroutineUninterceptedOrReturn(this)
                if (outcome === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            // Resumed after the main-thread block finished; a failure in it is rethrown here.
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
