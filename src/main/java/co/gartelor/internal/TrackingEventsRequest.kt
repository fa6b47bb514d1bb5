/*
 * A serializable request body that carries a list of JSON event objects under events.
 */
package co.gartelor.internal

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class TrackingEventsRequest(
	val events: List<JsonObject>
)
