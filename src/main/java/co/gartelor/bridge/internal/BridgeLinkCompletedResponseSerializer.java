/*
 * Converts BridgeLinkCompletedResponse to and from kotlinx.serialization formats as a structure
 * with one required string element, linkedAt. The static descriptor places that element at index
 * 0, and deserialize and serialize both address it by that index. childSerializers supplies
 * StringSerializer in the same slot. Decoding records presence in a bit mask and rejects input
 * without linkedAt before the object is built.
 */
package co.gartelor.bridge.internal;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.StringSerializer;

public final class BridgeLinkCompletedResponseSerializer implements GeneratedSerializer {
    public static final PluginGeneratedSerialDescriptor descriptor;
    /**
     * INSTANCE is initialized before the static block below runs, because Java runs static
     * initializers in text order. The descriptor is built with a reference to it, so moving this
     * line after the block would hand the descriptor null.
     */
    public static final BridgeLinkCompletedResponseSerializer INSTANCE = new BridgeLinkCompletedResponseSerializer();

    static {
        // The last argument, 1, is the element count and must match the single addElement call;
        // false marks linkedAt as required.
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("co.gartelor.sdk.bridge.BridgeLinkCompletedResponse", INSTANCE, 1);
        pluginGeneratedSerialDescriptor.addElement("linkedAt", false);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override // kotlinx.serialization.KSerializer, kotlinx.serialization.SerializationStrategy, kotlinx.serialization.DeserializationStrategy
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override // kotlinx.serialization.internal.GeneratedSerializer
    public final KSerializer[] childSerializers() {
        return new KSerializer[]{StringSerializer.INSTANCE};
    }

    @Override // kotlinx.serialization.DeserializationStrategy
    public final Object deserialize(Decoder decoder) {
        String linkedAt;
        // Bit 0 is set when linkedAt was present in the input
        int seenMask;
        SerialDescriptor serialDescriptor = getDescriptor();
        CompositeDecoder compositeDecoder = decoder.beginStructure(serialDescriptor);
        // A format answering true here delivers every element once and in index order, so linkedAt
        // is read straight from index 0 without the index loop.
        if (compositeDecoder.decodeSequentially()) {
            linkedAt = compositeDecoder.decodeStringElement(serialDescriptor, 0);
            seenMask = 1;
        } else {
            String decodedLinkedAt = null;
            int decodedMask = 0;
            boolean reading = true;
            while (reading) {
                // decodeElementIndex returns -1 when the structure has no more elements; a
                // repeated linkedAt simply overwrites the earlier value.
                int index = compositeDecoder.decodeElementIndex(serialDescriptor);
                if (index == -1) {
                    reading = false;
                } else {
                    if (index != 0) {
                        // Any index other than 0 cannot come from this one-element descriptor, so
                        // it is reported as an unknown field.
                        throw new UnknownFieldException(index);
                    }
                    decodedLinkedAt = compositeDecoder.decodeStringElement(serialDescriptor, 0);
                    decodedMask = 1;
                }
            }
            linkedAt = decodedLinkedAt;
            seenMask = decodedMask;
        }
        compositeDecoder.endStructure(serialDescriptor);
        // If linkedAt never appeared, seenMask is 0 and the mask check fails before the
        // constructor is called.
        if ((seenMask & 1) != 1) {
            PluginExceptionsKt.throwMissingFieldException(seenMask, 1, serialDescriptor);
        }
        return new BridgeLinkCompletedResponse(linkedAt);
    }

    @Override // kotlinx.serialization.SerializationStrategy
    public final void serialize(Encoder encoder, Object value) {
        BridgeLinkCompletedResponse response = (BridgeLinkCompletedResponse) value;
        SerialDescriptor serialDescriptor = getDescriptor();
        CompositeEncoder compositeEncoder = encoder.beginStructure(serialDescriptor);
        compositeEncoder.encodeStringElement(serialDescriptor, 0, response.getLinkedAt());
        compositeEncoder.endStructure(serialDescriptor);
    }

    @Override // kotlinx.serialization.internal.GeneratedSerializer
    public final KSerializer[] typeParametersSerializers() {
        return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
    }
}
