/*
 * kotlinx.serialization serializer for MessagesEnvelope, which has two required elements:
 * "messages" and "next". "messages" is a list whose serializer is held lazily in
 * MessagesEnvelope.childSerializers[0], and "next" is a string. The descriptor and the single
 * INSTANCE are built once at class load and shared by every call. serialize writes both elements
 * in index order. deserialize reads them either sequentially or by index, then throws a
 * missing-field error unless both arrived.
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
import kotlinx.serialization.internal.StringSerializer;

public final class MessagesEnvelopeSerializer implements GeneratedSerializer {
    public static final MessagesEnvelopeSerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    @Override
    public KSerializer[] typeParametersSerializers() {
        return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
    }

    static {
        MessagesEnvelopeSerializer serializer = new MessagesEnvelopeSerializer();
        INSTANCE = serializer;
        // The serial name and the element count of 2 must match the two addElement calls and the
        // indexes 0 and 1 used in both directions.
        PluginGeneratedSerialDescriptor serialDescriptor =
                new PluginGeneratedSerialDescriptor("co.gartelor.sdk.polling.messages.MessagesEnvelope", serializer, 2);
        // false marks each element as required, with no default value to fall back on.
        serialDescriptor.addElement("messages", false);
        serialDescriptor.addElement("next", false);
        descriptor = serialDescriptor;
    }

    @Override
    public KSerializer[] childSerializers() {
        // The array order follows descriptor indexes: the lazy list serializer for messages comes
        // first, then the string serializer for next.
        return new KSerializer[]{
                (KSerializer) MessagesEnvelope.childSerializers[0].getValue(),
                StringSerializer.INSTANCE
        };
    }

    public Object deserialize(Decoder decoder) {
        List messages;
        String next;
        int run;
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeDecoder c = decoder.beginStructure(desc);
        Lazy[] serializers = MessagesEnvelope.childSerializers;
        // When the format guarantees elements arrive in index order, both are read directly and
        // the mask is set to 3 without looking up any index.
        if (c.decodeSequentially()) {
            messages = (List) c.decodeSerializableElement(desc, 0,
                    (DeserializationStrategy) serializers[0].getValue(), null);
            next = c.decodeStringElement(desc, 1);
            run = 3;
        } else {
            boolean decoding = true;
            int i = 0;
            messages = null;
            next = null;
            while (decoding) {
                // Returns the index of the next element present in the input, in any order, or -1
                // when the structure ends.
                int decodedIdx = c.decodeElementIndex(desc);
                if (decodedIdx == -1) {
                    decoding = false;
                } else if (decodedIdx == 0) {
                    // A repeated "messages" key is decoded again, with the value read so far
                    // passed in as the previous value.
                    messages = (List) c.decodeSerializableElement(desc, 0,
                            (DeserializationStrategy) serializers[0].getValue(), messages);
                    // Bit 0 means messages was read and bit 1 means next was read. The mask is
                    // checked before the constructor is called.
                    i |= 1;
                } else if (decodedIdx == 1) {
                    // A repeated "next" key overwrites the earlier string.
                    next = c.decodeStringElement(desc, 1);
                    i |= 2;
                } else {
                    // Any index other than 0 or 1 throws UnknownFieldException.
                    throw new UnknownFieldException(decodedIdx);
                }
            }
            run = i;
        }
        // The structure is closed before the mask check, so the whole object is consumed even when
        // a field is missing.
        c.endStructure(desc);
        // Example: input with only "next" leaves run at 2; 2 & 3 is not 3, so a
        // MissingFieldException naming "messages" is thrown.
        if ((run & 3) != 3) {
            PluginExceptionsKt.throwMissingFieldException(run, 3, desc);
        }
        return new MessagesEnvelope(messages, next);
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public void serialize(Encoder encoder, Object obj) {
        MessagesEnvelope value = (MessagesEnvelope) obj;
        PluginGeneratedSerialDescriptor descriptor = MessagesEnvelopeSerializer.descriptor;
        CompositeEncoder output = encoder.beginStructure(descriptor);
        // Both elements are always written, in index order; messages goes through the lazily
        // resolved list serializer.
        output.encodeSerializableElement(descriptor, 0,
                (SerializationStrategy) MessagesEnvelope.childSerializers[0].getValue(), value.getMessages());
        output.encodeStringElement(descriptor, 1, value.getNext());
        output.endStructure(descriptor);
    }
}
