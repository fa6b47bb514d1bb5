/*
 * Converts OpportunisticIdCollection to and from a JSON object of five boolean flags. It works
 * only with JSON encoders and decoders, because the casts throw for any other format. Reading
 * tolerates missing or malformed fields, since each flag falls back to its own default: true for
 * advertisingIds and vendorIds, false for afid, adid and tjid. Writing always emits all five keys.
 */
package co.gartelor.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

object OpportunisticIdCollectionSerializer : KSerializer<OpportunisticIdCollection> {
    /**
     * The descriptor declares no elements because both directions work on whole JsonElement trees
     * instead.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("OpportunisticIdCollection")

    override fun deserialize(decoder: Decoder): OpportunisticIdCollection {
        // Input that is not a JSON object makes jsonObject throw IllegalArgumentException.
        val obj = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        return OpportunisticIdCollection(
            booleanOrDefault(obj, "advertisingIds", true),
            booleanOrDefault(obj, "vendorIds",      true),
            booleanOrDefault(obj, "afid",           false),
            booleanOrDefault(obj, "adid",           false),
            booleanOrDefault(obj, "tjid",           false),
        )
    }

    /**
     * For example, with a default of false, {"afid": true} gives true, while {"afid": 1}, {"afid":
     * null}, {"afid": {}} or a missing key all give false. 1 and null are non-string primitives
     * whose booleanOrNull is null, and an object fails the JsonPrimitive cast.
     */
    fun booleanOrDefault(obj: JsonObject, key: String, default: Boolean): Boolean {
        val primitive = obj[key] as? JsonPrimitive ?: return default
        // A quoted value like "false" is a JsonPrimitive but not a boolean, so it falls back to the default.
        if (primitive.isString) return default
        return primitive.booleanOrNull ?: default
    }

    override fun serialize(encoder: Encoder, value: OpportunisticIdCollection) {
        val jsonEncoder = encoder as JsonEncoder
        val element = buildJsonObject {
            // These keys must match the ones read in deserialize, or a round trip would silently
            // reset flags to their defaults.
            put("advertisingIds", value.advertisingIds)
            put("vendorIds",      value.vendorIds)
            put("afid",           value.appsFlyerId)
            put("adid",           value.adjustId)
            put("tjid",           value.tenjinId)
        }
        jsonEncoder.encodeJsonElement(element)
    }
}
