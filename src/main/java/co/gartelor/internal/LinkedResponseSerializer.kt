/*
 * Converts Linked values to and from kotlinx.serialization formats. The descriptor lists six
 * elements whose indices match childSerializers and both the decode and encode paths. linkedAt and
 * offer are required, while featureFlags, rewardHubUrl, offerUrl and generatedAt are optional.
 * deserialize collects fields into local variables, then builds Linked, defaulting featureFlags
 * and failing when a required field is missing. serialize always writes the required fields and
 * writes the optional ones only when they differ from their defaults or the encoder asks for
 * defaults.
 */
package co.gartelor.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encoding.CompositeDecoder.Companion.DECODE_DONE
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

internal object LinkedResponseSerializer : GeneratedSerializer<Linked> {
    /**
     * Element order fixes the indices used in deserialize and serialize, so reordering entries
     * here would change which field each index reads and writes.
     */
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor(
            "co.gartelor.sdk.linking.availability.LinkAvailabilityResponse.Linked",
            this,
            6,
        ).apply {
            // The second argument marks whether the element may be absent from input; false for
            // linkedAt and offer means they are expected.
            addElement("linkedAt", false)
            addElement("featureFlags", true)
            addElement("offer", false)
            addElement("rewardHubUrl", true)
            addElement("offerUrl", true)
            addElement("generatedAt", true)
        }

    /**
     * Order must match the element indices above; the last three use the nullable String
     * serializer because those fields can hold null.
     */
    override fun childSerializers(): Array<out KSerializer<*>> =
        arrayOf(
            StringSerializer,
            FeatureFlagsSerializer,
            OfferSerializer,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
        )

    override fun deserialize(decoder: Decoder): Linked {
        val composite = decoder.beginStructure(descriptor)
        var linkedAt: String? = null
        var featureFlags: FeatureFlags? = null
        var offer: Offer? = null
        var rewardHubUrl: String? = null
        var offerUrl: String? = null
        var generatedAt: String? = null

        // Formats that guarantee fields in descriptor order may decode sequentially, reading each
        // index once without the lookup loop.
        if (composite.decodeSequentially()) {
            linkedAt = composite.decodeStringElement(descriptor, 0)
            featureFlags = composite.decodeSerializableElement(descriptor, 1, FeatureFlagsSerializer)
            offer = composite.decodeSerializableElement(descriptor, 2, OfferSerializer)
            rewardHubUrl = composite.decodeNullableSerializableElement(descriptor, 3, StringSerializer)
            offerUrl = composite.decodeNullableSerializableElement(descriptor, 4, StringSerializer)
            generatedAt = composite.decodeNullableSerializableElement(descriptor, 5, StringSerializer)
        } else {
            while (true) {
                // Indices arrive in input order, so keys may come in any sequence; an index
                // outside 0..5 throws UnknownFieldException.
                when (val index = composite.decodeElementIndex(descriptor)) {
                    DECODE_DONE -> break
                    0 -> linkedAt = composite.decodeStringElement(descriptor, index)
                    // The prior value is passed in, so a repeated key is decoded against what was
                    // already read rather than starting fresh.
                    1 -> featureFlags = composite.decodeSerializableElement(
                        descriptor, index, FeatureFlagsSerializer, featureFlags,
                    )
                    2 -> offer = composite.decodeSerializableElement(
                        descriptor, index, OfferSerializer, offer,
                    )
                    3 -> rewardHubUrl = composite.decodeNullableSerializableElement(
                        descriptor, index, StringSerializer, rewardHubUrl,
                    )
                    4 -> offerUrl = composite.decodeNullableSerializableElement(
                        descriptor, index, StringSerializer, offerUrl,
                    )
                    5 -> generatedAt = composite.decodeNullableSerializableElement(
                        descriptor, index, StringSerializer, generatedAt,
                    )
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // The structure is closed after the last element read and before Linked is built.
        composite.endStructure(descriptor)
        // checkNotNull throws IllegalStateException when linkedAt or offer never appeared, for
        // example input holding only featureFlags; a missing featureFlags becomes FeatureFlags().
        return Linked(
            linkedAt = checkNotNull(linkedAt),
            featureFlags = featureFlags ?: FeatureFlags(),
            offer = checkNotNull(offer),
            rewardHubUrl = rewardHubUrl,
            offerUrl = offerUrl,
            generatedAt = generatedAt,
        )
    }

    override fun serialize(encoder: Encoder, value: Linked) {
        val composite = encoder.beginStructure(descriptor)
        composite.encodeStringElement(descriptor, 0, value.linkedAt)
        // An optional element is written when the encoder wants defaults or the value differs from
        // its default; otherwise featureFlags equal to FeatureFlags() is left out.
        if (composite.shouldEncodeElementDefault(descriptor, 1) ||
            value.featureFlags != FeatureFlags()
        ) {
            composite.encodeSerializableElement(
                descriptor, 1, FeatureFlagsSerializer, value.featureFlags,
            )
        }
        composite.encodeSerializableElement(descriptor, 2, OfferSerializer, value.offer)
        // For the nullable fields the default is null, so a null rewardHubUrl is skipped unless
        // the encoder requests defaults.
        if (composite.shouldEncodeElementDefault(descriptor, 3) ||
            value.rewardHubUrl != null
        ) {
            composite.encodeNullableSerializableElement(
                descriptor, 3, StringSerializer, value.rewardHubUrl,
            )
        }
        if (composite.shouldEncodeElementDefault(descriptor, 4) ||
            value.offerUrl != null
        ) {
            composite.encodeNullableSerializableElement(
                descriptor, 4, StringSerializer, value.offerUrl,
            )
        }
        if (composite.shouldEncodeElementDefault(descriptor, 5) ||
            value.generatedAt != null
        ) {
            composite.encodeNullableSerializableElement(
                descriptor, 5, StringSerializer, value.generatedAt,
            )
        }
        composite.endStructure(descriptor)
    }
}
