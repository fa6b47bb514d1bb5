/*
 * session_start event whose payload holds the orientation string and an mmp array of strings in
 * list order.
 */
package co.gartelor.internal

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * session_start event carrying the device orientation and the MMP list.
 */
internal data class SessionStart(
    val orientation: String,
    val mmp: List<String>,
) : JsonEvent("session_start") {
    /**
     * Built once at construction, so every buildPayload call returns this same object; an empty
     * mmp gives an empty array.
     */
    private val properties: JsonObject = buildJsonObject {
        put("orientation", orientation)
        putJsonArray("mmp") {
            mmp.forEach { add(JsonPrimitive(it)) }
        }
    }

    override fun buildPayload(): JsonObject = properties
}
