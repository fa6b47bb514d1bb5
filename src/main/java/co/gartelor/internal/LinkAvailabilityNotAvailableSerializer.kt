/*
 * Writes and reads the NotAvailable link availability object through kotlinx.serialization as a
 * two-element structure: a reason string and a nullable generatedAt string. Reading accepts both
 * sequential and index-driven decoders. It reports which elements appeared as a bitmask passed to
 * the LinkAvailabilityNotAvailable constructor.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorNotAvailableReason
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

// Serializer for the NotAvailable branch of the link availability response.
//
// The reason is kept as a plain `String`. It is only encoded when it differs from
// `GartelorNotAvailableReason.UNKNOWN` or when defaults are encoded.
@OptIn(InternalSerializationApi::class)
internal object LinkAvailabilityNotAvailableSerializer :
    GeneratedSerializer<LinkAvailabilityNotAvailable> {
    /**
     * Both elements are optional, so input may leave out either one without a missing-field error
     * here.
     */
    override val descriptor = PluginGeneratedSerialDescriptor(
        "co.gartelor.sdk.linking.availability.LinkAvailabilityResponse.NotAvailable",
        this,
        2,
    ).apply {
        addElement("reason", isOptional = true)
        addElement("generatedAt", isOptional = true)
    }

    /**
     * The order matches the element indices: 0 is reason and 1 is the nullable generatedAt.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer,
        StringSerializer.nullable,
    )

    override fun serialize(encoder: Encoder, value: LinkAvailabilityNotAvailable) {
        val output = encoder.beginStructure(descriptor)
        if (output.shouldEncodeElementDefault(descriptor, 0) ||
            value.reason != GartelorNotAvailableReason.UNKNOWN.value) {
            output.encodeStringElement(descriptor, 0, value.reason)
        }
        // A null generatedAt is left out unless defaults are encoded, in which case an explicit
        // null is written.
        if (output.shouldEncodeElementDefault(descriptor, 1) || value.generatedAt != null) {
            output.encodeNullableSerializableElement(
                descriptor, 1, StringSerializer, value.generatedAt,
            )
        }
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): LinkAvailabilityNotAvailable {
        val input = decoder.beginStructure(descriptor)
        var reason: String? = null
        var generatedAt: String? = null
        var seenFirst = false
        var seenSecond = false
        // Sequential mode reads both elements in index order and marks both as present.
        if (input.decodeSequentially()) {
            reason = input.decodeStringElement(descriptor, 0)
            generatedAt = input.decodeNullableSerializableElement(
                descriptor, 1, StringSerializer, null,
            )
            seenFirst = true
            seenSecond = true
        } else {
            while (true) {
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        reason = input.decodeStringElement(descriptor, 0)
                        seenFirst = true
                    }
                    1 -> {
                        // If generatedAt appears twice, the earlier decoded value is passed in as
                        // the old value and the later one is kept.
                        generatedAt = input.decodeNullableSerializableElement(
                            descriptor, 1, StringSerializer, generatedAt,
                        )
                        seenSecond = true
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // For example, input with only reason gives mask 0x1 and a null generatedAt. Input with
        // neither gives 0 and a null reason, leaving absence to the constructor.
        val mask = (if (seenFirst) 0x1 else 0) or (if (seenSecond) 0x2 else 0)
        return LinkAvailabilityNotAvailable(mask, reason, generatedAt)
    }
}
