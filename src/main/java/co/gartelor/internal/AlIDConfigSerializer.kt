/*
 * Reads an AlIDConfig from JSON by hand, accepting only a real boolean under "generate" and
 * falling back to AlIDConfig() for anything else; encoding always throws.
 */
package co.gartelor.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

internal object AlIDConfigSerializer : KSerializer<AlIDConfig> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("AlIDConfig")

    override fun deserialize(decoder: Decoder): AlIDConfig {
        val element = (decoder as? JsonDecoder)?.decodeJsonElement()
        // A non-JSON decoder or a non-object element returns the default.
        val jsonObject = element as? JsonObject ?: return AlIDConfig()
        val generate = jsonObject["generate"] as? JsonPrimitive ?: return AlIDConfig()
        if (generate.isString) return AlIDConfig()
        // A non-string primitive that is not a boolean, such as 1, gives false rather than the
        // default; a quoted "true" was already turned away above.
        return AlIDConfig(generate.booleanOrNull ?: false)
    }

    override fun serialize(
        encoder: Encoder,
        value: AlIDConfig,
    ) {
        throw UnsupportedOperationException("AlIDConfigSerializer is read-only")
    }
}
