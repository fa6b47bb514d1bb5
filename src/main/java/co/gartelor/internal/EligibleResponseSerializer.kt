/*
 * Serializes EligibleResponse with kotlinx.serialization. Decoding reads url, featureFlags and
 * generatedAt either in fixed order or by element index, and records which ones were seen in a
 * bitmask. Encoding always writes url, and writes the other two only when they differ from their
 * defaults or the format asks for defaults.
 */
package co.gartelor.internal

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class)
internal object EligibleResponseSerializer : GeneratedSerializer<EligibleResponse> {
  final override val descriptor: PluginGeneratedSerialDescriptor =
    PluginGeneratedSerialDescriptor(
      serialName = "co.gartelor.sdk.linking.availability.LinkAvailabilityResponse.Eligible",
      generatedSerializer = this,
      elementsCount = 3,
    ).apply {
      // Only url is required. The optional flags on the next two elements let them fall back to
      // defaults when absent.
      addElement("url", false)
      addElement("featureFlags", true)
      addElement("generatedAt", true)
    }

  override fun childSerializers(): Array<KSerializer<*>> =
    arrayOf(String.serializer(), FeatureFlagsSerializer, String.serializer().nullable)

  override fun deserialize(decoder: Decoder): EligibleResponse {
    val composite = decoder.beginStructure(descriptor)
    // Bitmask of the decoded elements: 1 is url, 2 is featureFlags and 4 is generatedAt.
    var seen = 0
    var url: String? = null
    var featureFlags: FeatureFlags? = null
    var generatedAt: String? = null

    // In sequential mode the format supplies every element in descriptor order, so all three are
    // read without looking up indexes.
    if (composite.decodeSequentially()) {
      url = composite.decodeStringElement(descriptor, 0)
      featureFlags = composite.decodeSerializableElement(descriptor, 1, FeatureFlagsSerializer, null)
      generatedAt = composite.decodeNullableSerializableElement(descriptor, 2, String.serializer(), null)
      // 7 sets all three bits, marking every element as present.
      seen = 7
    } else {
      // In indexed mode elements arrive in any order until DECODE_DONE, and an unknown index
      // throws. For example, input with only url leaves seen at 1.
      loop@ while (true) {
        when (val index = composite.decodeElementIndex(descriptor)) {
          CompositeDecoder.DECODE_DONE -> break@loop
          0 -> {
            url = composite.decodeStringElement(descriptor, 0)
            seen = seen or 1
          }
          1 -> {
            featureFlags = composite.decodeSerializableElement(descriptor, 1, FeatureFlagsSerializer, featureFlags)
            seen = seen or 2
          }
          2 -> {
            generatedAt = composite.decodeNullableSerializableElement(descriptor, 2, String.serializer(), generatedAt)
            seen = seen or 4
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    composite.endStructure(descriptor)
    // "url" is the only required element
    if ((seen and 1) == 0) throwMissingFieldException(seen, 1, descriptor)
    // A missing featureFlags becomes FeatureFlags() and a missing generatedAt stays null. The
    // url!! holds because bit 1 was checked above.
    return EligibleResponse(url!!, featureFlags ?: FeatureFlags(), generatedAt)
  }

  override fun serialize(
    encoder: Encoder,
    value: EligibleResponse,
  ) {
    val composite = encoder.beginStructure(descriptor)
    composite.encodeStringElement(descriptor, 0, value.url)
    // Default flags are left out of the output unless the encoder asks for defaults.
    if (composite.shouldEncodeElementDefault(descriptor, 1) ||
      value.featureFlags != FeatureFlags()
    ) {
      composite.encodeSerializableElement(descriptor, 1, FeatureFlagsSerializer, value.featureFlags)
    }
    // A null generatedAt is likewise left out unless the encoder asks for defaults.
    if (composite.shouldEncodeElementDefault(descriptor, 2) ||
      value.generatedAt != null
    ) {
      composite.encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.generatedAt)
    }
    composite.endStructure(descriptor)
  }
}
