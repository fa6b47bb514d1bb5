/*
 * Queues a lifecycle event's name and built payload on the event tracker.
 */
package co.gartelor.internal

internal suspend fun SdkCore.syncLifecycle(event: JsonEvent) {
    eventTracker.enqueueEvent(event.eventName, event.buildPayload())
}
