package co.gartelor.internal

import kotlinx.serialization.Serializable

/**
 * Request body that wraps the events list under the "events" key.
 */
@Serializable
internal data class TrackingEventsRequest(
	val events: List<JsonEvent>
)
