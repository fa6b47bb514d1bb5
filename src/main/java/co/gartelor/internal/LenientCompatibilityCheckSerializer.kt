/*
 * Turns the "android" object of a compatibility-check JSON into an ordered string map, dropping
 * bad entries instead of failing; encoding is unsupported.
 */
package co.gartelor.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads the `android` entries of a compatibility check, skipping entries
 * that are not strings, have a blank key or an empty value.
 */
internal object LenientCompatibilityCheckSerializer : KSerializer<CompatibilityCheck?> {
    /**
     * Describes a String-to-String map, though deserialize reads the raw JSON tree rather than
     * decoding through this descriptor.
     */
    override val descriptor: SerialDescriptor = MapSerializer(String.serializer(), String.serializer()).descriptor

    override fun deserialize(decoder: Decoder): CompatibilityCheck? {
        val element = (decoder as? JsonDecoder)?.decodeJsonElement() ?: return null
        val root = element as? JsonObject ?: return null
        // A missing or non-object "android" gives CompatibilityCheck(null), whereas an empty
        // object gives an empty map.
        val android = root["android"] as? JsonObject ?: return CompatibilityCheck(null)
        val checks = LinkedHashMap<String, String>()
        android.forEach { (key, value) ->
            val primitive = value as? JsonPrimitive ?: return@forEach
            if (!primitive.isString) return@forEach
            // Values are trimmed but keys are not; for {"a":" 1.2 ","b":3," ":"x","c":"  "} only
            // a→"1.2" survives, in JSON order.
            val normalizedValue = primitive.content.trim()
            if (key.isNotBlank() && normalizedValue.isNotEmpty()) {
                checks.put(key, normalizedValue)
            }
        }
        return CompatibilityCheck(checks)
    }

    override fun serialize(
        encoder: Encoder,
        value: CompatibilityCheck?,
    ) {
        throw UnsupportedOperationException("LenientCompatibilityCheckSerializer is read-only")
    }
}
