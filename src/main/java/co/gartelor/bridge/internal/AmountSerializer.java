/*
 * Reads and writes BridgeRewardPointsResponse as a three-element structure: a long coins count and
 * two BridgeMoneyResponse values, all required. The static block creates the shared INSTANCE and
 * the descriptor. The descriptor's element order (coins 0, inPlayerCurrency 1, inUsd 2) fixes the
 * indices that childSerializers, deserialize and serialize all use. deserialize records each
 * element it reads as one bit in a mask and rejects the input unless all three bits are set.
 * serialize always writes all three elements.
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
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginExceptionsKt;

public final class AmountSerializer implements GeneratedSerializer {

    @Override
    public final KSerializer[] childSerializers() {
        // Entries follow descriptor index order, so position 0 is the long and positions 1 and 2
        // share one money serializer.
        BridgeMoneyResponseSerializer moneySerializer = BridgeMoneyResponseSerializer.INSTANCE;
        return new KSerializer[]{LongSerializer.INSTANCE, moneySerializer, moneySerializer};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        SerialDescriptor desc = descriptor;
        CompositeDecoder input = decoder.beginStructure(desc);
        long coins = 0L;
        BridgeMoneyResponse inPlayerCurrency = null;
        BridgeMoneyResponse inUsd = null;
        int seen = 0;

        // In sequential mode the format supplies every element in index order, so all three are
        // read directly and the mask is set to 7 (bits 1, 2 and 4) with no per-element tracking.
        if (input.decodeSequentially()) {
            coins = input.decodeLongElement(desc, 0);
            BridgeMoneyResponseSerializer moneySerializer = BridgeMoneyResponseSerializer.INSTANCE;
            inPlayerCurrency = (BridgeMoneyResponse) input.decodeSerializableElement(desc, 1, moneySerializer, null);
            inUsd = (BridgeMoneyResponse) input.decodeSerializableElement(desc, 2, moneySerializer, null);
            seen = 7;
        } else {
            boolean reading = true;
            while (reading) {
                // decodeElementIndex returns -1 once the structure is exhausted; any index other
                // than 0 to 2 is not in the descriptor and ends decoding with
                // UnknownFieldException.
                int index = input.decodeElementIndex(desc);
                switch (index) {
                    case -1:
                        reading = false;
                        break;
                    case 0:
                        coins = input.decodeLongElement(desc, 0);
                        seen |= 1;
                        break;
                    case 1:
                        // The value already held is passed as the previous value, so a repeated
                        // element hands the earlier result to the money serializer instead of
                        // starting from null.
                        inPlayerCurrency = (BridgeMoneyResponse) input.decodeSerializableElement(desc, 1, BridgeMoneyResponseSerializer.INSTANCE, inPlayerCurrency);
                        seen |= 2;
                        break;
                    case 2:
                        inUsd = (BridgeMoneyResponse) input.decodeSerializableElement(desc, 2, BridgeMoneyResponseSerializer.INSTANCE, inUsd);
                        seen |= 4;
                        break;
                    default:
                        throw new UnknownFieldException(index);
                }
            }
        }

        // The structure is closed before the mask check, so a missing element is reported only
        // after the whole input has been consumed.
        input.endStructure(desc);
        // The mask is checked before the constructor is called.
        if ((seen & 7) != 7) {
            // Example: if only coins and inUsd arrived, seen is 1 | 4 = 5, bit 2 is clear, and the
            // exception reports inPlayerCurrency as missing.
            PluginExceptionsKt.throwMissingFieldException(seen, 7, desc);
        }
        return new BridgeRewardPointsResponse(coins, inPlayerCurrency, inUsd);
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        // An argument of any other type fails here with ClassCastException before anything is
        // written.
        BridgeRewardPointsResponse self = (BridgeRewardPointsResponse) obj;
        SerialDescriptor desc = descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        output.encodeLongElement(desc, 0, self.getCoins());
        BridgeMoneyResponseSerializer moneySerializer = BridgeMoneyResponseSerializer.INSTANCE;
        output.encodeSerializableElement(desc, 1, moneySerializer, self.getInPlayerCurrency());
        output.encodeSerializableElement(desc, 2, moneySerializer, self.getInUsd());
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

    public static final AmountSerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        AmountSerializer serializer = new AmountSerializer();
        INSTANCE = serializer;
        // All three elements are added as non-optional, which is why deserialize requires the full
        // 7 mask; INSTANCE is assigned first because the descriptor keeps a reference to this
        // serializer.
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("co.gartelor.sdk.bridge.BridgeRewardPointsResponse", serializer, 3);
        desc.addElement("coins", false);
        desc.addElement("inPlayerCurrency", false);
        desc.addElement("inUsd", false);
        descriptor = desc;
    }
}
