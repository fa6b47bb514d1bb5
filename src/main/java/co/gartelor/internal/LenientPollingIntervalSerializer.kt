package co.gartelor.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Serializer that only accepts a number token for `pollingInterval`.
 * A string value (e.g. "30") or a non-JSON decoder yields null.
 */
internal object LenientPollingIntervalSerializer : KSerializer<Int?> {
	override val descriptor: SerialDescriptor = Int.serializer().descriptor
	override fun deserialize(decoder: Decoder): Int? {
		// Non-JSON formats return null without consuming input.
		val json = decoder as? JsonDecoder ?: return null
		val element = json.decodeJsonElement()
		val primitive = element as? JsonPrimitive ?: return null
		// String values decode to null; only number tokens decode.
		if (primitive.isString) return null
		// Number tokens that are not integers, such as 30.5 or values beyond Int range, also yield
		// null.
		return primitive.content.toIntOrNull()
	}
	override fun serialize(encoder: Encoder, value: Int?) {
		// Encoding always throws, so this serializer can only be used for decoding.
		throw UnsupportedOperationException("LenientPollingIntervalSerializer is read-only")
	}
}
