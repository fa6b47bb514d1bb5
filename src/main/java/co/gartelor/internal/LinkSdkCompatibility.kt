/*
 * An event named link_sdk_compatibility whose JSON payload holds the sdks list as a string array.
 */
package co.gartelor.internal

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray

/**
 * Reports SDK compatibility information.
 */
internal data class LinkSdkCompatibility(
	val sdks: List<String>
) : JsonEvent("link_sdk_compatibility") {
	/**
	 * Built once at construction, so buildPayload returns the same object on every call.
	 */
	private val payload: JsonObject = buildJsonObject {
		putJsonArray("sdks") {
			sdks.forEach { add(it) }
		}
	}

	override fun toString(): String = "Compatibility(sdks=$sdks)"

    override fun buildPayload(): JsonObject = payload
}
