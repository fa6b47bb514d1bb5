/*
 * Suspend block that releases an in-app screen presentation. It clears the presenter's current
 * screen, active presenter, pending result and pending cancel, then unlocks the presenter's mutex.
 * After that, if the shared flag is true, it runs the given block with the shared value and
 * completes with Unit. It reads flagRef and valueRef only when it runs, so changes made through
 * those refs before that point are seen.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package co.gartelor.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class UnlockSuspendLambda(
    private val host: InAppScreenPresenter,
    private val flagRef: Ref.BooleanRef,
    private val block: suspend (Any?) -> Unit,
    private val valueRef: Ref.ObjectRef<Any?>,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), (Any?, Any?) -> Any? {

    private var label = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return UnlockSuspendLambda(host, flagRef, block, valueRef, completion as Continuation<Any?>)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // invoke goes through create, so each call works on a fresh copy carrying the same host,
        // refs and block.
        return (create(p1 as CoroutineScope, p2 as Continuation<*>) as UnlockSuspendLambda).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                // The fields are cleared before the unlock, so whoever takes the mutex next finds
                // no leftover screen or pending callbacks.
                host.currentScreen = null
                host.activePresenter = null
                host.pendingResult = null
                host.pendingCancel = null
                // kotlinx Mutex.unlock throws IllegalStateException if the mutex is not locked, so
                // this code must run only while the presentation holds it.
                host.mutex.unlock()

                // The block runs after the unlock, so it may take the same mutex itself without
                // waiting on this coroutine.
                if (flagRef.element) {
                    // Set before starting the block, so a resume after it suspends enters branch 1
                    // and does not clear or unlock again.
                    label = 1
                    if (block.startCoroutineUninterceptedOrReturn(valueRef.element, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
            }
            // Reached after the block suspended and finished; a failure from it is rethrown.
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
