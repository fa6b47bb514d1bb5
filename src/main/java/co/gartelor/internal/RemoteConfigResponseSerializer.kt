/*
 * Converts RemoteConfigResponse to and from six named elements. deserialize reads either a
 * sequential stream or keyed elements in any order into temporaries, then builds the object,
 * filling gaps with defaults. serialize writes an element only when it differs from the default
 * that deserialize fills in, unless the format asks for defaults. The indices 0–5 tie descriptor,
 * childSerializers, deserialize and serialize together, so adding or reordering an element needs
 * the same change in all four.
 */
package co.gartelor.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Serializer for [RemoteConfigResponse]. Every element is optional; absent elements fall back
 * to their defaults, and elements holding their default value are only encoded when the format asks for it.
 */
internal object RemoteConfigResponseSerializer : GeneratedSerializer<RemoteConfigResponse> {
    /**
     * Declaration order fixes each element's index; the names are the keys a keyed format such as
     * JSON reads and writes.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("co.gartelor.sdk.core.config.RemoteConfigResponse", this, 6)
            .also { d ->
                d.addElement("linkingStrategy", isOptional = true)
                d.addElement("opportunisticIdCollection", isOptional = true)
                d.addElement("alid", isOptional = true)
                d.addElement("disabledFeatures", isOptional = true)
                d.addElement("pollingIntervalSeconds", isOptional = true)
                d.addElement("compatibilityCheck", isOptional = true)
            }

    /**
     * Array positions must match descriptor indices; only elements 3–5 are nullable, so an
     * explicit null is accepted for them but not for 0–2.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        OpportunisticIdCollectionSerializer,
        AlIDConfigSerializer,
        DisabledFeaturesSerializer.nullable,
        LenientPollingIntervalSerializer.nullable,
        LenientCompatibilityCheckSerializer.nullable,
    )

    override fun deserialize(decoder: Decoder): RemoteConfigResponse {
        val dec = decoder.beginStructure(descriptor)
        // tmpN holds the value decoded so far; elements that never appear stay null and get their default below.
        var tmp0: String? = null
        var tmp1: OpportunisticIdCollection? = null
        var tmp2: AlIDConfig? = null
        var tmp3: List<String>? = null
        var tmp4: Int? = null
        var tmp5: CompatibilityCheck? = null

        // Formats that return true promise every element once in index order, so each is read
        // directly without consulting decodeElementIndex.
        if (dec.decodeSequentially()) {
            tmp0 = dec.decodeStringElement(descriptor, 0)
            tmp1 = dec.decodeSerializableElement(descriptor, 1, OpportunisticIdCollectionSerializer, null)
            tmp2 = dec.decodeSerializableElement(descriptor, 2, AlIDConfigSerializer, null)
            tmp3 = dec.decodeNullableSerializableElement(descriptor, 3, DisabledFeaturesSerializer, null)
            tmp4 = dec.decodeNullableSerializableElement(descriptor, 4, LenientPollingIntervalSerializer, null)
            tmp5 = dec.decodeNullableSerializableElement(descriptor, 5, LenientCompatibilityCheckSerializer, null)
        } else {
            // Keyed path: a repeated key overwrites the earlier value, which is passed as the
            // previous value, and any index outside 0–5 throws UnknownFieldException.
            var index = dec.decodeElementIndex(descriptor)
            while (index != CompositeDecoder.DECODE_DONE) {
                when (index) {
                    0 -> { tmp0 = dec.decodeStringElement(descriptor, 0) }
                    1 -> { tmp1 = dec.decodeSerializableElement(descriptor, 1, OpportunisticIdCollectionSerializer, tmp1) }
                    2 -> { tmp2 = dec.decodeSerializableElement(descriptor, 2, AlIDConfigSerializer, tmp2) }
                    3 -> { tmp3 = dec.decodeNullableSerializableElement(descriptor, 3, DisabledFeaturesSerializer, tmp3) }
                    4 -> { tmp4 = dec.decodeNullableSerializableElement(descriptor, 4, LenientPollingIntervalSerializer, tmp4) }
                    5 -> { tmp5 = dec.decodeNullableSerializableElement(descriptor, 5, LenientCompatibilityCheckSerializer, tmp5) }
                    else -> throw UnknownFieldException(index)
                }
                index = dec.decodeElementIndex(descriptor)
            }
        }
        // Runs only after every element has been read; if a decode call throws, the exception
        // propagates and this is skipped.
        dec.endStructure(descriptor)
        // Example: input {"linkingStrategy":"webview"} yields "webview", a default
        // OpportunisticIdCollection and AlIDConfig, and null for the last three properties.
        return RemoteConfigResponse(
            tmp0 ?: "system_browser",
            tmp1 ?: OpportunisticIdCollection(),
            tmp2 ?: AlIDConfig(),
            tmp3,
            tmp4,
            tmp5
        )
    }

    /**
     * Each comparison must use the same default that deserialize fills in; if the two drifted, a
     * value equal to one default could be omitted and read back as another. Example:
     * "system_browser" with defaults not requested writes no key and decodes back to
     * "system_browser".
     */
    override fun serialize(encoder: Encoder, value: RemoteConfigResponse) {
        val enc = encoder.beginStructure(descriptor)
        if (enc.shouldEncodeElementDefault(descriptor, 0) || value.linkingStrategy != "system_browser") {
            enc.encodeStringElement(descriptor, 0, value.linkingStrategy)
        }
        if (enc.shouldEncodeElementDefault(descriptor, 1) || value.opportunisticIdCollection != OpportunisticIdCollection()) {
            enc.encodeSerializableElement(descriptor, 1, OpportunisticIdCollectionSerializer, value.opportunisticIdCollection)
        }
        if (enc.shouldEncodeElementDefault(descriptor, 2) || value.alid != AlIDConfig()) {
            enc.encodeSerializableElement(descriptor, 2, AlIDConfigSerializer, value.alid)
        }
        if (enc.shouldEncodeElementDefault(descriptor, 3) || value.disabledFeatures != null) {
            enc.encodeNullableSerializableElement(descriptor, 3, DisabledFeaturesSerializer, value.disabledFeatures)
        }
        if (enc.shouldEncodeElementDefault(descriptor, 4) || value.pollingIntervalSeconds != null) {
            enc.encodeNullableSerializableElement(descriptor, 4, LenientPollingIntervalSerializer, value.pollingIntervalSeconds)
        }
        if (enc.shouldEncodeElementDefault(descriptor, 5) || value.compatibilityCheck != null) {
            enc.encodeNullableSerializableElement(descriptor, 5, LenientCompatibilityCheckSerializer, value.compatibilityCheck)
        }
        enc.endStructure(descriptor)
    }
}
