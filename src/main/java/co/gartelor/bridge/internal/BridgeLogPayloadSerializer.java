/*
 * Reads and writes BridgeLogPayload as four required string elements: level, tag, message and
 * timestamp. Each element owns one bit of a mask (1, 2, 4, 8), so a complete object yields 15.
 * Decoding either takes all four in order or collects them one by one by index, then refuses to
 * build the payload unless every bit is set. Encoding always writes the four strings in descriptor
 * order. The static block creates the shared INSTANCE and the descriptor that fixes indices 0 to
 * 3.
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

public final class BridgeLogPayloadSerializer implements GeneratedSerializer {

    @Override
    public final KSerializer[] childSerializers() {
        // A single string serializer fills all four slots, one per descriptor element.
        StringSerializer stringSerializer = StringSerializer.INSTANCE;
        return new KSerializer[]{stringSerializer, stringSerializer, stringSerializer, stringSerializer};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        SerialDescriptor desc = descriptor;
        CompositeDecoder input = decoder.beginStructure(desc);
        String level = null;
        String tag = null;
        String message = null;
        String timestamp = null;
        int seen = 0;

        // When decoding is sequential, the four strings arrive in index order and the mask becomes
        // 15 at once.
        if (input.decodeSequentially()) {
            level = input.decodeStringElement(desc, 0);
            tag = input.decodeStringElement(desc, 1);
            message = input.decodeStringElement(desc, 2);
            timestamp = input.decodeStringElement(desc, 3);
            seen = 15;
        } else {
            boolean reading = true;
            while (reading) {
                // Elements may arrive in any order here; -1 ends the loop and any index above 3
                // throws UnknownFieldException.
                int index = input.decodeElementIndex(desc);
                switch (index) {
                    case -1:
                        reading = false;
                        break;
                    case 0:
                        level = input.decodeStringElement(desc, 0);
                        seen |= 1;
                        break;
                    case 1:
                        // A repeated tag simply overwrites the earlier string while its bit stays
                        // set.
                        tag = input.decodeStringElement(desc, 1);
                        seen |= 2;
                        break;
                    case 2:
                        message = input.decodeStringElement(desc, 2);
                        seen |= 4;
                        break;
                    case 3:
                        timestamp = input.decodeStringElement(desc, 3);
                        seen |= 8;
                        break;
                    default:
                        throw new UnknownFieldException(index);
                }
            }
        }

        // The structure is closed first, so missing elements are reported only after the input for
        // this object has been read to its end.
        input.endStructure(desc);
        // The seen mask is checked for the required elements before the constructor is called.
        if ((seen & 15) != 15) {
            // Example: a payload without timestamp gives seen = 1 | 2 | 4 = 7; 7 & 15 is not 15,
            // so timestamp is named as missing.
            PluginExceptionsKt.throwMissingFieldException(seen, 15, desc);
        }
        return new BridgeLogPayload(level, tag, message, timestamp);
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        BridgeLogPayload self = (BridgeLogPayload) obj;
        SerialDescriptor desc = descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        // The strings are written unconditionally; none of the four elements is optional.
        output.encodeStringElement(desc, 0, self.getLevel());
        output.encodeStringElement(desc, 1, self.getTag());
        output.encodeStringElement(desc, 2, self.getMessage());
        output.encodeStringElement(desc, 3, self.getTimestamp());
        output.endStructure(desc);
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    public static final BridgeLogPayloadSerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        BridgeLogPayloadSerializer serializer = new BridgeLogPayloadSerializer();
        INSTANCE = serializer;
        // All four elements are non-optional, which is what the 15 mask in deserialize enforces.
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("co.gartelor.sdk.bridge.BridgeLogPayload", serializer, 4);
        desc.addElement("level", false);
        desc.addElement("tag", false);
        desc.addElement("message", false);
        desc.addElement("timestamp", false);
        descriptor = desc;
    }
}
