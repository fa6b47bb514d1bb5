/*
 * Builds the "link_sdk_messages_dropped" event, whose payload holds unknown types, unsupported
 * actions and malformed types as three JSON arrays.
 */
package co.gartelor.internal

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray

internal data class MessagesDroppedEvent(val unknownTypes: ArrayList<String>, val unsupportedActions: ArrayList<String>, val malformedTypes: ArrayList<String>) : JsonEvent("link_sdk_messages_dropped") {
    override fun buildPayload(): JsonObject = json

    /**
     * Built once during construction, so every buildPayload call returns this same object.
     */
    private val json = buildJsonObject {
        putJsonArray("unknown_types", UnknownTypesArray(this@MessagesDroppedEvent))
        putJsonArray("unsupported_actions", UnsupportedActionsArray(this@MessagesDroppedEvent))
        putJsonArray("malformed_types", MalformedTypesArray(this@MessagesDroppedEvent))
    }

    /**
     * Replaces the data-class default, which would print the MessagesDroppedEvent name.
     */
    override fun toString(): String =
        "MessagesDropped(unknownTypes=$unknownTypes, unsupportedActions=$unsupportedActions, malformedTypes=$malformedTypes)"
}
