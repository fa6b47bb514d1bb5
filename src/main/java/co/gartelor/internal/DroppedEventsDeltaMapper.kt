/*
 * Reduces a new tracking batch to what changed since a previous list of events. Events with unseen
 * ids pass through unchanged. For a repeated dropped-events counter only the positive count
 * difference is kept, and every other repeated event is removed.
 */
package co.gartelor.internal

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class DroppedEventsDeltaMapper(
    private val previousEvents: List<EventItem>
) : Function1<TrackingEventsListDto, TrackingEventsListDto> {
    override fun invoke(newBatch: TrackingEventsListDto): TrackingEventsListDto {
        // With duplicate previous ids, the last one wins.
        val previousById = previousEvents.associateBy { it.id }

        val filtered = newBatch.events.mapNotNull { newEvent ->
            val prev = previousById[newEvent.id] ?: return@mapNotNull newEvent

            if (newEvent.name == "link_sdk_events_dropped") {
                val newCount = newEvent.properties["count"]?.jsonPrimitive?.intOrNull ?: 0
                val prevCount = prev.properties["count"]?.jsonPrimitive?.intOrNull ?: 0
                // Example: a previous count of 5 and a new count of 8 give 3. Missing or
                // non-integer counts read as 0.
                val delta = newCount - prevCount

                if (delta > 0) {
                    newEvent.copy(
                        properties = buildJsonObject { put("count", delta) }
                    )
                } else {
                    // Unchanged or shrinking counters are dropped.
                    null
                }

            } else {
                null
            }
        }

        return TrackingEventsListDto(
            version = newBatch.version,
            events = filtered
        )
    }
}
