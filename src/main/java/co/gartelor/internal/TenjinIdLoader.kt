/*
 * Suspend block with two arguments whose first argument is an Android Context. When
 * host.tenjinLazy yields true, it runs AnalyticsIdLoader wrapped in IdFetchWrapper with the label
 * "Tenjin ID" on Dispatchers.IO and returns that result. Otherwise it returns null at once. If the
 * IO work suspends, the suspension marker is returned, and the later resume comes back through
 * branch 1 with the fetched value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package co.gartelor.internal

import android.content.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TenjinIdLoader(
    private val host: AttributionSdkClasses,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), (Any?, Any?) -> Any? {

    private var label = 0
    private var context: Any? = null

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val loader = TenjinIdLoader(host, completion as Continuation<Any?>)
        // The Context is stored unchecked here and is cast only when invokeSuspend runs.
        loader.context = value
        return loader
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val loader = TenjinIdLoader(host, p2 as Continuation<Any?>)
        // invoke casts p1 eagerly, so a non-Context argument fails before any work starts.
        loader.context = p1 as Context
        return loader.invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                val context = this.context as Context
                // Set before the availability check; when the check is false, the coroutine
                // completes with null and branch 1 is never reached.
                label = 1
                // Stays null when the Tenjin SDK is not available
                var outcome: Any? = null
                // Reading value evaluates the lazy on first access; a non-Boolean result throws
                // ClassCastException.
                if (host.tenjinLazy.value as Boolean) {
                    val loader = AnalyticsIdLoader(context, host, null)
                    val block = IdFetchWrapper(loader, "Tenjin ID", null) as suspend CoroutineScope.() -> Any?
                    outcome = suspend { withContext(Dispatchers.IO, block) }.startCoroutineUninterceptedOrReturn(this)
                }
                return outcome
            }
            // Reached after the IO fetch suspended and finished; returns its value or rethrows its
            // failure.
            1 -> return result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
