/*
 * Reads and writes EventItem as a structure named co.gartelor.sdk.tracking.TrackingEvent with four
 * elements: event_id, eventType, timestamp and payload. The descriptor and childSerializers give
 * these elements in the same index order, and deserialize and serialize address them by those
 * indices. Deserializing records which elements appeared in a bit mask and passes that mask to the
 * EventItem constructor along with the values. Serializing always writes the last three elements
 * and writes event_id only when its condition holds.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package co.gartelor.internal

import java.util.UUID
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

internal object TrackingEventSerializer: GeneratedSerializer<EventItem> {

    /**
     * Built lazily on first use; the descriptor passes this serializer as its generated-serializer
     * owner.
     */
    override val descriptor: PluginGeneratedSerialDescriptor by lazy {
        PluginGeneratedSerialDescriptor("co.gartelor.sdk.tracking.TrackingEvent", this, 4).let {
            // event_id is the only element marked optional; the other three are flagged as
            // required in the descriptor.
            it.addElement("event_id", isOptional = true)
            it.addElement("eventType", isOptional = false)
            it.addElement("timestamp", isOptional = false)
            it.addElement("payload", isOptional = false)
            it
        }
    }

    /**
     * The order must match the element indices 0 to 3: two strings, a long, then a JSON object.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            StringSerializer,
            LongSerializer,
            JsonObjectSerializer,
        )
    }

    override fun deserialize(decoder: Decoder): EventItem {
        // Bit mask of the elements that were present in the input
        var seen = 0
        var event_id: String? = null
        var eventType: String? = null
        var timestamp: Long = 0L
        var payload: JsonObject? = null

        decoder.decodeStructure(descriptor) {
            // In the sequential path the format promises that every element arrives in index
            // order, so all four are read directly and the mask becomes 15 (1|2|4|8).
            if (decodeSequentially()) {
                event_id = decodeStringElement(descriptor, 0)
                eventType = decodeStringElement(descriptor, 1)
                timestamp = decodeLongElement(descriptor, 2)
                payload = decodeSerializableElement(descriptor, 3, JsonObjectSerializer, null)
                seen = 15
            } else while (true) {
                // The bit for an element is 1 shifted by its index. For example, input holding
                // only eventType, timestamp and payload gives 2|4|8, which is 14, with event_id
                // left null.
                when (val index = decodeElementIndex(descriptor)) {
                    -1 -> break
                    0 -> {
                        event_id = decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        eventType = decodeStringElement(descriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        timestamp = decodeLongElement(descriptor, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        // The previously decoded payload is passed as the old value, so a repeated
                        // payload key is handled by the format's update rule.
                        payload = decodeSerializableElement(descriptor, 3, JsonObjectSerializer, payload)
                        seen = seen or 8
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        // The mask travels with the values, so the constructor can see exactly which elements were
        // present.
        return EventItem(seen, event_id, eventType, timestamp, payload)
    }

    override fun serialize(encoder: Encoder, value: EventItem) {
        encoder.encodeStructure(descriptor) {
            // event_id is written when the format asks for defaults to be encoded, or when eventId
            // differs from a newly generated random UUID string.
            if (shouldEncodeElementDefault(descriptor, 0) || value.eventId != UUID.randomUUID().toString()) encodeStringElement(descriptor, 0, value.eventId)
            encodeStringElement(descriptor, 1, value.eventType)
            encodeLongElement(descriptor, 2, value.timestamp)
            encodeSerializableElement(descriptor, 3, JsonObjectSerializer, value.payload)
        }
    }
}
