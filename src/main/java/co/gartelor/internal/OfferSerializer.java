/*
 * kotlinx.serialization serializer for Offer, which has two required elements: "id", a long at
 * index 0, and "token", a string at index 1. INSTANCE and the descriptor are created once when the
 * class loads. serialize always writes both elements in index order. deserialize accepts them in
 * either order and records which ones arrived in a bit mask. It throws a missing-field error
 * unless both arrived, so the Offer constructor only ever receives decoded values.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.StringSerializer;

public final class OfferSerializer implements GeneratedSerializer {
    public static final OfferSerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    @Override
    public KSerializer[] typeParametersSerializers() {
        return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
    }

    static {
        OfferSerializer serializer = new OfferSerializer();
        INSTANCE = serializer;
        // The element count of 2 must match the two addElement calls and the indexes used by
        // serialize and deserialize.
        PluginGeneratedSerialDescriptor serialDescriptor =
                new PluginGeneratedSerialDescriptor("co.gartelor.sdk.linking.availability.Offer", serializer, 2);
        // false marks both "id" and "token" as required, with no default value.
        serialDescriptor.addElement("id", false);
        serialDescriptor.addElement("token", false);
        descriptor = serialDescriptor;
    }

    @Override
    public KSerializer[] childSerializers() {
        // The array order follows descriptor indexes: the long serializer for id, then the string
        // serializer for token.
        return new KSerializer[]{
                LongSerializer.INSTANCE,
                StringSerializer.INSTANCE
        };
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public void serialize(Encoder encoder, Object obj) {
        Offer value = (Offer) obj;
        PluginGeneratedSerialDescriptor descriptor = OfferSerializer.descriptor;
        CompositeEncoder output = encoder.beginStructure(descriptor);
        // The id is written as a primitive long and the token as a string, always both and always
        // in this order.
        output.encodeLongElement(descriptor, 0, value.getId());
        output.encodeStringElement(descriptor, 1, value.getToken());
        output.endStructure(descriptor);
    }

    public Object deserialize(Decoder decoder) {
        long offerId;
        int run;
        String token;
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeDecoder c = decoder.beginStructure(desc);
        // The id starts at 0; an absent id leaves its mask bit unset and fails the mask check.
        long j = 0;
        // When the format guarantees index order, both elements are read directly and the mask is
        // set to 3 with no index lookup.
        if (c.decodeSequentially()) {
            offerId = c.decodeLongElement(desc, 0);
            token = c.decodeStringElement(desc, 1);
            run = 3;
        } else {
            boolean decoding = true;
            int i = 0;
            String tokenValue = null;
            while (decoding) {
                // Returns the index of the next element present in the input, or -1 when the
                // structure ends.
                int decodedIdx = c.decodeElementIndex(desc);
                if (decodedIdx == -1) {
                    decoding = false;
                } else if (decodedIdx == 0) {
                    // A repeated "id" key overwrites the earlier value, as does a repeated "token"
                    // below.
                    j = c.decodeLongElement(desc, 0);
                    // Bit 0 records the id and bit 1 records the token. The mask is checked before
                    // the constructor is called.
                    i |= 1;
                } else if (decodedIdx == 1) {
                    tokenValue = c.decodeStringElement(desc, 1);
                    i |= 2;
                } else {
                    // Any index other than 0 or 1 throws UnknownFieldException.
                    throw new UnknownFieldException(decodedIdx);
                }
            }
            token = tokenValue;
            offerId = j;
            run = i;
        }
        // The structure is closed before the check, so the whole object is consumed even when a
        // field is missing.
        c.endStructure(desc);
        // Example: {"id": 7} sets only bit 0, so run is 1; 1 & 3 is not 3, and the exception names
        // "token" as missing.
        if ((run & 3) != 3) {
            PluginExceptionsKt.throwMissingFieldException(run, 3, desc);
        }
        // This line is reached only with both bits set, so both offerId and token came from the
        // input.
        return new Offer(offerId, token);
    }
}
