/*
 * Reads and writes BridgeProgressUpdatedResponse as a required boolean hasProgress and an
 * optional, nullable BridgeProgressResponse progress. Decoding marks hasProgress with bit 1 and
 * progress with bit 2, but only bit 1 is required. An absent progress therefore reaches the
 * constructor as null. Encoding always writes hasProgress. It writes progress only when the value
 * is non-null or when the encoder asks for default values to be written.
 */
package co.gartelor.bridge.internal;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginExceptionsKt;

public final class BridgeProgressUpdatedResponseSerializer implements GeneratedSerializer {

    @Override
    public final KSerializer[] childSerializers() {
        // The progress slot is wrapped as nullable because element 1 may legitimately be null.
        return new KSerializer[]{BooleanSerializer.INSTANCE, BuiltinSerializersKt.getNullable(BridgeProgressResponseSerializer.INSTANCE)};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        SerialDescriptor desc = descriptor;
        CompositeDecoder input = decoder.beginStructure(desc);
        boolean hasProgress = false;
        BridgeProgressResponse progress = null;
        int seen = 0;

        // On the sequential path both elements are read in order and the mask is set to 3,
        // covering both bits.
        if (input.decodeSequentially()) {
            hasProgress = input.decodeBooleanElement(desc, 0);
            progress = (BridgeProgressResponse) input.decodeNullableSerializableElement(desc, 1, BridgeProgressResponseSerializer.INSTANCE, null);
            seen = 3;
        } else {
            boolean reading = true;
            while (reading) {
                // -1 ends the loop; only indices 0 and 1 exist, so any other index throws
                // UnknownFieldException.
                int index = input.decodeElementIndex(desc);
                switch (index) {
                    case -1:
                        reading = false;
                        break;
                    case 0:
                        hasProgress = input.decodeBooleanElement(desc, 0);
                        seen |= 1;
                        break;
                    case 1:
                        // The nullable decode call accepts an explicit null; the existing progress
                        // is passed as the previous value when the element repeats.
                        progress = (BridgeProgressResponse) input.decodeNullableSerializableElement(desc, 1, BridgeProgressResponseSerializer.INSTANCE, progress);
                        seen |= 2;
                        break;
                    default:
                        throw new UnknownFieldException(index);
                }
            }
        }

        input.endStructure(desc);
        // Only bit 1 is required. Input with hasProgress alone gives seen = 1 and passes, leaving
        // progress null. Input with only progress gives seen = 2, which fails.
        if ((seen & 1) != 1) {
            PluginExceptionsKt.throwMissingFieldException(seen, 1, desc);
        }
        return new BridgeProgressUpdatedResponse(hasProgress, progress);
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        BridgeProgressUpdatedResponse self = (BridgeProgressUpdatedResponse) obj;
        SerialDescriptor desc = descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        output.encodeBooleanElement(desc, 0, self.getHasProgress());

        // The optional progress element is written when present or when defaults are encoded
        BridgeProgressResponse progress = self.getProgress();
        // Example: a null progress is skipped under default settings, while a non-null one is
        // always written; encoders that encode defaults write the null explicitly.
        if (output.shouldEncodeElementDefault(desc, 1) || progress != null) {
            output.encodeNullableSerializableElement(desc, 1, BridgeProgressResponseSerializer.INSTANCE, progress);
        }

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

    public static final BridgeProgressUpdatedResponseSerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        BridgeProgressUpdatedResponseSerializer serializer = new BridgeProgressUpdatedResponseSerializer();
        INSTANCE = serializer;
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("co.gartelor.sdk.bridge.BridgeProgressUpdatedResponse", serializer, 2);
        desc.addElement("hasProgress", false);
        // The second element is marked optional, which is why deserialize does not require bit 2.
        desc.addElement("progress", true);
        descriptor = desc;
    }
}
