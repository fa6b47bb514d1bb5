package co.gartelor.internal

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Versioned list of tracking events. */
@Serializable
data class TrackingEventsListDto(
    val version: Int = 1,
    val events: List<JsonObject> = emptyList(),
)
