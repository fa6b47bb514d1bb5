/*
 * Appends one tracking event to a buffered event list while keeping the list bounded. At 500 or
 * more events, the oldest event that is not a "link_sdk_events_dropped" marker is removed, and one
 * marker event counts how many were removed. The warning is logged only when that marker is first
 * created. The old buffer's list is copied, so the result is a new buffer.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.warning
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class EventBufferUpdate(
    private val tracker: EventDispatcher,
    private val eventName: String,
    private val eventProperties: JsonObject,
) : (TrackingEventsListDto) -> TrackingEventsListDto {
    override fun invoke(buffer: TrackingEventsListDto): TrackingEventsListDto {
        val oldEvents = buffer.events
        val currentEvents = oldEvents.toMutableList()

        // Buffer full: drop the oldest regular event and count it in a single marker event.
        if (currentEvents.size >= 500) {
            // The marker is never picked for removal, so its count survives. With 500 events and a
            // marker of count 3, one event goes, the count becomes 4, and the new event restores
            // 500.
            val dropIndex = currentEvents.indexOfFirst { it.name != "link_sdk_events_dropped" }
            if (dropIndex >= 0) {
                currentEvents.removeAt(dropIndex)

                val dropIdx = currentEvents.indexOfFirst { it.name == "link_sdk_events_dropped" }
                if (dropIdx >= 0) {
                    val dropped = currentEvents[dropIdx]
                    // A missing or non-integer count counts as 0, and the rebuilt properties hold
                    // only the count.
                    val prevCount = dropped.properties["count"]?.jsonPrimitive?.intOrNull ?: 0
                    currentEvents[dropIdx] = dropped.copy(properties = buildJsonObject {
                        put("count", prevCount + 1)
                    })
                } else {
                    tracker.logger.warning("Gartelor.Tracking",
                        "Event buffer full (500), dropping oldest events until the next flush",
                    )
                    // On first overflow the list ends at 501: 500, minus one dropped, plus this
                    // marker, plus the new event.
                    val newDrop = EventItem(
                        id = UUID.randomUUID().toString(),
                        name = "link_sdk_events_dropped",
                        createdAt = System.currentTimeMillis(),
                        properties = buildJsonObject { put("count", 1) },
                    )
                    currentEvents.add(newDrop)
                }
            }
        }

        // The new event goes last, after any drop bookkeeping, with a random id and the current
        // time in milliseconds.
        val newEvent = EventItem(
            id = UUID.randomUUID().toString(),
            name = eventName,
            createdAt = System.currentTimeMillis(),
            properties = eventProperties,
        )
        currentEvents.add(newEvent)
        return buffer.copy(events = currentEvents)
    }
}
