/*
 * Enqueues the event with its payload, then sets the flag once enqueueEvent returns.
 */
package co.gartelor.internal

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal fun SdkCore.linkEventLambda(
    event: JsonEvent,
    ref: Ref.BooleanRef,
): suspend CoroutineScope.() -> Unit = {
    eventTracker.enqueueEvent(event.eventName, event.buildPayload())
    ref.element = true
}
