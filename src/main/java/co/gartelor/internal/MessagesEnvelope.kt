/*
 * Decodes a batch of untyped JSON messages together with a required next string.
 */
package co.gartelor.internal

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class MessagesEnvelope(
    val messages: List<JsonElement>,
    val next: String
)
