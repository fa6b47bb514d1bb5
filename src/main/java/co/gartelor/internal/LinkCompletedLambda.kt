/*
 * Builds a coroutine that enqueues a link_completed event with an empty payload.
 */
package co.gartelor.internal

import kotlinx.coroutines.CoroutineScope

internal fun SdkCore.linkCompletedSuspendLambda(): suspend CoroutineScope.() -> Unit = {
    eventTracker.enqueueEvent("link_completed", LinkCompletedEvent.EMPTY_PAYLOAD)
}
