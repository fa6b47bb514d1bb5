/*
 * Coroutine exception handler for the SDK scope. Each uncaught exception is first logged as an
 * error under the Gartelor.Lifecycle tag. Then reportUnknownError is launched in
 * Gartelor.initScope, so the report runs asynchronously rather than inside the failing coroutine.
 */
@file:Suppress("UNCHECKED_CAST")

package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.error
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SdkExceptionHandler(
    override val key: CoroutineExceptionHandler.Key
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Gartelor.logger.error("Gartelor.Lifecycle", "Unhandled exception in SDK scope: $exception")
        // Reporting happens in a separate coroutine, because handleException itself is not a
        // suspend function.
        Gartelor.initScope.launch { reportUnknownError() }
    }
}
