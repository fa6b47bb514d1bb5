/*
 * An event named link_notifications_receive whose payload lists the given ids as a JSON string
 * array under notification_ids.
 */
package co.gartelor.internal

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray

internal data class NotificationsReceive(
    val notificationIds: ArrayList<String>
) : JsonEvent("link_notifications_receive") {
    /**
     * Built once at construction, so later changes to notificationIds do not reach the payload.
     */
    private val payload: JsonObject = buildJsonObject {
        putJsonArray("notification_ids") {
            notificationIds.forEach { add(JsonPrimitive(it)) }
        }
    }

    override fun buildPayload(): JsonObject = payload
}
