/*
 * Reads and writes BridgeBalanceChangedResponse as a structure of a string id plus two required
 * BridgeRewardPointsResponse values, balance and change. Both nested values are delegated to
 * AmountSerializer.INSTANCE, which opens its own inner structure. Decoding tracks the elements
 * read in a three-bit mask and rejects input that lacks any of them. Encoding writes all three in
 * descriptor order. The static block sets up the shared INSTANCE and the descriptor whose element
 * order defines indices 0 to 2.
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

public final class BridgeBalanceChangedResponseSerializer implements GeneratedSerializer {

    @Override
    public final KSerializer[] childSerializers() {
        // Index 0 is the id string; indices 1 and 2 reuse the same AmountSerializer, matching the
        // descriptor order.
        return new KSerializer[]{StringSerializer.INSTANCE, AmountSerializer.INSTANCE, AmountSerializer.INSTANCE};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        SerialDescriptor desc = descriptor;
        CompositeDecoder input = decoder.beginStructure(desc);
        String id = null;
        BridgeRewardPointsResponse balance = null;
        BridgeRewardPointsResponse change = null;
        int seen = 0;

        // Sequential formats deliver id, balance and change in that order, so each is read once
        // and the mask is set straight to 7.
        if (input.decodeSequentially()) {
            id = input.decodeStringElement(desc, 0);
            AmountSerializer amountSerializer = AmountSerializer.INSTANCE;
            balance = (BridgeRewardPointsResponse) input.decodeSerializableElement(desc, 1, amountSerializer, null);
            change = (BridgeRewardPointsResponse) input.decodeSerializableElement(desc, 2, amountSerializer, null);
            seen = 7;
        } else {
            boolean reading = true;
            while (reading) {
                // -1 ends the loop; an unexpected index aborts with UnknownFieldException rather
                // than being skipped.
                int index = input.decodeElementIndex(desc);
                switch (index) {
                    case -1:
                        reading = false;
                        break;
                    case 0:
                        id = input.decodeStringElement(desc, 0);
                        seen |= 1;
                        break;
                    case 1:
                        // Passing the current balance as the previous value means a repeated
                        // balance element is handed the earlier result.
                        balance = (BridgeRewardPointsResponse) input.decodeSerializableElement(desc, 1, AmountSerializer.INSTANCE, balance);
                        seen |= 2;
                        break;
                    case 2:
                        change = (BridgeRewardPointsResponse) input.decodeSerializableElement(desc, 2, AmountSerializer.INSTANCE, change);
                        seen |= 4;
                        break;
                    default:
                        throw new UnknownFieldException(index);
                }
            }
        }

        // endStructure must run before validation so the decoder has consumed the closing of this
        // object.
        input.endStructure(desc);
        // seen is checked for the required elements before the constructor is called.
        if ((seen & 7) != 7) {
            // Example: input carrying only id and balance gives seen = 1 | 2 = 3; bit 4 is clear,
            // so change is reported missing.
            PluginExceptionsKt.throwMissingFieldException(seen, 7, desc);
        }
        return new BridgeBalanceChangedResponse(id, balance, change);
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        BridgeBalanceChangedResponse self = (BridgeBalanceChangedResponse) obj;
        SerialDescriptor desc = descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        output.encodeStringElement(desc, 0, self.getId());
        AmountSerializer amountSerializer = AmountSerializer.INSTANCE;
        // Each amount is written as a nested structure by AmountSerializer within this object's
        // structure.
        output.encodeSerializableElement(desc, 1, amountSerializer, self.getBalance());
        output.encodeSerializableElement(desc, 2, amountSerializer, self.getChange());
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

    public static final BridgeBalanceChangedResponseSerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        BridgeBalanceChangedResponseSerializer serializer = new BridgeBalanceChangedResponseSerializer();
        INSTANCE = serializer;
        // The three elements are declared non-optional in index order; changing this order would
        // shift the indices used above.
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("co.gartelor.sdk.bridge.BridgeBalanceChangedResponse", serializer, 3);
        desc.addElement("id", false);
        desc.addElement("balance", false);
        desc.addElement("change", false);
        descriptor = desc;
    }
}
