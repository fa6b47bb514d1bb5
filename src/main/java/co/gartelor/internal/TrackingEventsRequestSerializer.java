/*
 * kotlinx.serialization serializer for TrackingEventsRequest, which has one required element,
 * "events", whose list serializer is resolved lazily from
 * TrackingEventsRequest.childSerializers[0]. INSTANCE and the descriptor are built once when the
 * class loads and are shared by every call. serialize writes the events list as element 0.
 * deserialize reads it either sequentially or by index lookup, and throws a missing-field error if
 * it never appeared, so the constructor never sees an absent list.
 */
package co.gartelor.internal;

import java.util.List;

import kotlin.Lazy;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginExceptionsKt;

public final class TrackingEventsRequestSerializer implements GeneratedSerializer {
    public static final TrackingEventsRequestSerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    @Override
    public KSerializer[] typeParametersSerializers() {
        return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
    }

    static {
        TrackingEventsRequestSerializer serializer = new TrackingEventsRequestSerializer();
        INSTANCE = serializer;
        // The element count of 1 must match the single addElement call and the index 0 used in
        // both directions.
        PluginGeneratedSerialDescriptor serialDescriptor =
                new PluginGeneratedSerialDescriptor("co.gartelor.sdk.tracking.TrackingEventsRequest", serializer, 1);
        // false marks "events" as required, with no default to fall back on.
        serialDescriptor.addElement("events", false);
        descriptor = serialDescriptor;
    }

    @Override
    public KSerializer[] childSerializers() {
        // getValue() resolves the lazy list serializer; the array order must follow descriptor
        // indexes.
        return new KSerializer[]{(KSerializer) TrackingEventsRequest.childSerializers[0].getValue()};
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public void serialize(Encoder encoder, Object value) {
        TrackingEventsRequest payload = (TrackingEventsRequest) value;
        PluginGeneratedSerialDescriptor descriptor = TrackingEventsRequestSerializer.descriptor;
        CompositeEncoder composite = encoder.beginStructure(descriptor);
        // The events list is always written, even when it is empty.
        composite.encodeSerializableElement(descriptor, 0,
                (SerializationStrategy) TrackingEventsRequest.childSerializers[0].getValue(), payload.getEvents());
        composite.endStructure(descriptor);
    }

    public Object deserialize(Decoder decoder) {
        int run;
        List events;
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeDecoder c = decoder.beginStructure(desc);
        Lazy[] serializers = TrackingEventsRequest.childSerializers;
        // In sequential mode the format promises index order, so events is read directly and the
        // mask is set to 1.
        if (c.decodeSequentially()) {
            events = (List) c.decodeSerializableElement(desc, 0,
                    (DeserializationStrategy) serializers[0].getValue(), null);
            run = 1;
        } else {
            boolean decoding = true;
            int i = 0;
            events = null;
            while (decoding) {
                // Returns the index of the next element present in the input, or -1 at the end of
                // the structure.
                int decodedIdx = c.decodeElementIndex(desc);
                if (decodedIdx == -1) {
                    decoding = false;
                } else if (decodedIdx == 0) {
                    // A repeated "events" key is decoded again, with the list read so far passed
                    // in as the previous value.
                    events = (List) c.decodeSerializableElement(desc, 0,
                            (DeserializationStrategy) serializers[0].getValue(), events);
                    // Bit 0 records that "events" was read. The mask is checked before the
                    // constructor is called.
                    i |= 1;
                } else {
                    // The only valid index is 0; any other index raises UnknownFieldException.
                    throw new UnknownFieldException(decodedIdx);
                }
            }
            run = i;
        }
        // The structure is closed before the check, so the whole object is consumed even when the
        // field is missing.
        c.endStructure(desc);
        // Example: an empty object {} leaves run at 0; 0 & 1 is not 1, so a MissingFieldException
        // naming "events" is thrown.
        if ((run & 1) != 1) {
            PluginExceptionsKt.throwMissingFieldException(run, 1, desc);
        }
        // This line is reached only after bit 0 was set, so events came from the input.
        return new TrackingEventsRequest(events);
    }
}
