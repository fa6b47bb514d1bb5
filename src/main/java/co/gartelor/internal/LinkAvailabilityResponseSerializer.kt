/*
 * Decodes a link-availability JSON response into a SerializableToken. It reads "status", picks the
 * matching concrete serializer and decodes the whole object with it through the same Json
 * instance. An unknown or missing status falls back to GeneratedAtDeserializer, and encoding
 * always throws.
 */
package co.gartelor.internal

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object LinkAvailabilityResponseSerializer :
    KSerializer<SerializableToken> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("LinkAvailabilityResponse")

    override fun deserialize(decoder: Decoder): SerializableToken {
        // The cast throws ClassCastException for any decoder that is not JSON-based.
        val jsonDecoder = decoder as JsonDecoder
        val element = jsonDecoder.decodeJsonElement()
        // jsonObject throws if the root is not an object; a non-string status such as 5 yields
        // content "5", which matches no case.
        val status =
            element.jsonObject["status"]?.jsonPrimitive?.content
        val variant: DeserializationStrategy<*> =
            when (status) {
                "linked" -> Linked.serializer()
                "blocked" -> BlockedState.serializer()
                "not_available" -> NotAvailable.serializer()
                "eligible" -> EligibleResponse.serializer()
                else -> GeneratedAtDeserializer.INSTANCE as DeserializationStrategy<*>
            }
        // A "generatedAt" that is not a string is removed before decoding.
        val payload =
            (element as? JsonObject)?.let { jsonObject ->
                val generatedAt = jsonObject["generatedAt"]
                // JSON null is a non-string primitive, so {"generatedAt":null} and
                // {"generatedAt":123} both lose the key.
                if (generatedAt != null && (generatedAt as? JsonPrimitive)?.isString != true) {
                    JsonObject(jsonObject - "generatedAt")
                } else {
                    jsonObject
                }
            } ?: element
        // Decoding through jsonDecoder.json keeps the caller's Json configuration for the chosen
        // variant.
        return jsonDecoder.json.decodeFromJsonElement(
            variant,
            payload,
        ) as SerializableToken
    }

    override fun serialize(
        encoder: Encoder,
        value: SerializableToken,
    ) {
        throw UnsupportedOperationException("LinkAvailabilityResponseSerializer is read-only")
    }
}
