/*
 * Builds the JSON payload for a link_sdk_currency_fallback event from a list of currency codes,
 * keeping their order.
 */
package co.gartelor.internal

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray

internal data class CurrencyFallback(
    val currencies: List<String>,
) : JsonEvent("link_sdk_currency_fallback") {
    // Built once when the event is created.
    private val payload: JsonObject =
        buildJsonObject {
            putJsonArray("currencies") {
                for (cur in currencies) add(cur)
            }
        }

    /**
     * Returns the object built at construction, so every call gives the same instance.
     */
    override fun buildPayload(): JsonObject = payload
}
