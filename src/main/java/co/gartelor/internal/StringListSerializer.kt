package co.gartelor.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lenient serializer for a list of feature names:
 *
 *  - JSON array → every element must be a JSON string. Valid strings collected into List<String>;
 *    any non-string element falls back to null (don't half-deserialize).
 *  - Any other shape (bool, number, string, object) or a non-JSON decoder → silent null.
 *
 * Only deserialize supported.
 */
internal object StringListSerializer : KSerializer<List<String>?> {

    /**
     * Uses the same descriptor as a plain string list, so formats treat this field as a list.
     */
    override val descriptor: SerialDescriptor = ListSerializer(String.serializer()).descriptor

    override fun deserialize(decoder: Decoder): List<String>? {
        // A non-JSON decoder returns null without reading any input.
        val jsonDecoder = decoder as? JsonDecoder ?: return null
        val element = jsonDecoder.decodeJsonElement()
        val array = element as? JsonArray ?: return null
        val result = ArrayList<String>(array.size)
        for (item in array) {
            // One bad element discards the whole list. Example: ["a","b"] gives [a, b], while
            // ["a",1] gives null.
            val primitive = item as? JsonPrimitive ?: return null
            // This rejects numbers, booleans and JsonNull, which are primitives but not strings.
            if (!primitive.isString) return null
            result += primitive.content
        }
        return result
    }

    override fun serialize(encoder: Encoder, value: List<String>?) {
        // Encoding is not supported, so this always throws.
        throw UnsupportedOperationException("LenientFeatureNamesSerializer is read-only")
    }
}
