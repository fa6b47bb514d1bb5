/*
 * Hand-written kotlinx.serialization serializer for SdkPreferences with seven optional fields.
 * Encoding writes a field only when it differs from its default or the format asks for defaults,
 * so unchanged settings leave no entry. Decoding starts every field at that same default and
 * overwrites whatever the input supplies, so partial data still yields a complete object. The
 * defaults checked in serialize and the starting values in deserialize must stay in step, and
 * indices 0 to 6 must follow the descriptor's element order.
 */
package co.gartelor.internal

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.serializer

@OptIn(ExperimentalSerializationApi::class)
internal object SdkPreferencesSerializer : KSerializer<SdkPreferences> {

    /**
     * The element order here fixes the indices used below; every element is optional, so a missing
     * key falls back to the deserializer's starting value.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(
        "co.gartelor.sdk.core.datastore.SdkPreferences"
    ) {
        element<Int>("version", isOptional = true)
        element<Boolean>("isLimitAdTracking", isOptional = true)
        element<Boolean>("notificationPollingEnabled", isOptional = true)
        element<String>("messagesToken", isOptional = true)
        element<String>("lastAccountId", isOptional = true)
        element<String>("linkingStrategy", isOptional = true)
        element<String?>("lastBackend", isOptional = true)
    }

    override fun serialize(encoder: Encoder, value: SdkPreferences) {
        val composite = encoder.beginStructure(descriptor)

        // Elements equal to their defaults are skipped unless the format asks for defaults
        with(value) {
            // Example: version 2 under a format that skips defaults writes this element; version 1
            // writes nothing here.
            if (composite.shouldEncodeElementDefault(descriptor, 0) || version != 1) {
                composite.encodeIntElement(descriptor, 0, version)
            }

            if (composite.shouldEncodeElementDefault(descriptor, 1) || isLimitAdTracking) {
                composite.encodeBooleanElement(descriptor, 1, isLimitAdTracking)
            }

            // The check is inverted because this field defaults to true, so only false is written
            // when defaults are skipped.
            if (composite.shouldEncodeElementDefault(descriptor, 2) || !notificationPollingEnabled) {
                composite.encodeBooleanElement(descriptor, 2, notificationPollingEnabled)
            }

            if (composite.shouldEncodeElementDefault(descriptor, 3) || messagesToken != "") {
                composite.encodeStringElement(descriptor, 3, messagesToken)
            }

            if (composite.shouldEncodeElementDefault(descriptor, 4) || lastAccountId != "") {
                composite.encodeStringElement(descriptor, 4, lastAccountId)
            }

            // linkingStrategy defaults to system_browser, so any other value is stored.
            if (composite.shouldEncodeElementDefault(descriptor, 5) || linkingStrategy != "system_browser") {
                composite.encodeStringElement(descriptor, 5, linkingStrategy)
            }

            // Null is the default here, so a non-null backend is always written, and null only
            // when the format encodes defaults.
            if (composite.shouldEncodeElementDefault(descriptor, 6) || lastBackend != null) {
                composite.encodeNullableSerializableElement(descriptor, 6, String.serializer(), lastBackend)
            }
        }

        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): SdkPreferences {
        val composite = decoder.beginStructure(descriptor)

        // These starting values mirror the defaults skipped in serialize; any element absent from
        // the input keeps them.
        var version = 1
        var isLimitAdTracking = false
        var notificationPollingEnabled = true
        var messagesToken = ""
        var lastAccountId = ""
        var linkingStrategy = "system_browser"
        var lastBackend: String? = null

        // Formats that report sequential decoding supply all seven elements in descriptor order,
        // so each one is read unconditionally.
        if (composite.decodeSequentially()) {
            version = composite.decodeIntElement(descriptor, 0)
            isLimitAdTracking = composite.decodeBooleanElement(descriptor, 1)
            notificationPollingEnabled = composite.decodeBooleanElement(descriptor, 2)
            messagesToken = composite.decodeStringElement(descriptor, 3)
            lastAccountId = composite.decodeStringElement(descriptor, 4)
            linkingStrategy = composite.decodeStringElement(descriptor, 5)
            lastBackend = composite.decodeNullableSerializableElement(descriptor, 6, serializer<String>(), null)
        } else {
            var shouldContinue = true

            while (shouldContinue) {
                // Elements may arrive in any order; -1 signals that the structure is exhausted and
                // ends the loop.
                val index = composite.decodeElementIndex(descriptor)

                when (index) {
                    -1 -> shouldContinue = false

                    0 -> version = composite.decodeIntElement(descriptor, 0)

                    1 -> isLimitAdTracking = composite.decodeBooleanElement(descriptor, 1)

                    2 -> notificationPollingEnabled = composite.decodeBooleanElement(descriptor, 2)

                    3 -> messagesToken = composite.decodeStringElement(descriptor, 3)

                    4 -> lastAccountId = composite.decodeStringElement(descriptor, 4)

                    5 -> linkingStrategy = composite.decodeStringElement(descriptor, 5)

                    // A repeated element overwrites the earlier value, which is passed in as the
                    // previous value.
                    6 -> lastBackend = composite.decodeNullableSerializableElement(
                        descriptor,
                        6,
                        serializer<String>(),
                        lastBackend
                    )

                    else -> throw SerializationException("An unknown field for index $index")
                }
            }
        }

        // Closes the structure opened above; beginStructure and endStructure must be paired.
        composite.endStructure(descriptor)

        return SdkPreferences(
            version = version,
            isLimitAdTracking = isLimitAdTracking,
            notificationPollingEnabled = notificationPollingEnabled,
            messagesToken = messagesToken,
            lastAccountId = lastAccountId,
            linkingStrategy = linkingStrategy,
            lastBackend = lastBackend
        )
    }
}
