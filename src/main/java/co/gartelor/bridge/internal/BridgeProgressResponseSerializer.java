/*
 * Converts BridgeProgressResponse to and from kotlinx.serialization formats as an eight-element
 * structure: id and timestamp strings, an optional nullable username, balance and earned amounts,
 * and three list elements. The static descriptor fixes each element's index, and deserialize,
 * serialize and childSerializers all use those same indices. The serializers for indices 5 to 7
 * come from the lazily created array BridgeProgressResponse.childSerializers. Decoding sets bit i
 * of a mask for each element i it sees, then requires every bit except username's before calling
 * the constructor.
 */
package co.gartelor.bridge.internal;

import java.util.List;

import kotlin.Lazy;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.StringSerializer;

public final class BridgeProgressResponseSerializer implements GeneratedSerializer {
    public static final PluginGeneratedSerialDescriptor descriptor;
    /**
     * Declared with an initializer above the static block, so it already exists when the block
     * passes it to the descriptor; swapping the two would give the descriptor null.
     */
    public static final BridgeProgressResponseSerializer INSTANCE = new BridgeProgressResponseSerializer();

    static {
        // The serial name sits under co.gartelor.sdk.bridge, not this package, and identifies the
        // descriptor. The count 8 must equal the number of addElement calls.
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("co.gartelor.sdk.bridge.BridgeProgressResponse", INSTANCE, 8);
        // Each addElement call takes the next index, so this order defines indices 0 to 7 and
        // hence the mask bits used in deserialize; inserting or reordering a call shifts every
        // later index.
        pluginGeneratedSerialDescriptor.addElement("id", false);
        pluginGeneratedSerialDescriptor.addElement("timestamp", false);
        // true marks username as optional, which is why its bit, 4, is left out of the required
        // mask 251.
        pluginGeneratedSerialDescriptor.addElement("username", true);
        pluginGeneratedSerialDescriptor.addElement("balance", false);
        pluginGeneratedSerialDescriptor.addElement("earned", false);
        pluginGeneratedSerialDescriptor.addElement("pending", false);
        pluginGeneratedSerialDescriptor.addElement("completed", false);
        pluginGeneratedSerialDescriptor.addElement("expired", false);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override // kotlinx.serialization.KSerializer, kotlinx.serialization.SerializationStrategy, kotlinx.serialization.DeserializationStrategy
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override // kotlinx.serialization.internal.GeneratedSerializer
    public final KSerializer[] childSerializers() {
        Lazy<?>[] lazySerializers = BridgeProgressResponse.childSerializers;
        // The array lists one serializer per element in index order. username's serializer is
        // wrapped as nullable, and balance and earned share AmountSerializer. Slots 5 to 7 of the
        // lazy array supply the list serializers, so lazy and element indices coincide.
        return new KSerializer[]{StringSerializer.INSTANCE, StringSerializer.INSTANCE, BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE), AmountSerializer.INSTANCE, AmountSerializer.INSTANCE, (KSerializer) lazySerializers[5].getValue(), (KSerializer) lazySerializers[6].getValue(), (KSerializer) lazySerializers[7].getValue()};
    }

    @Override // kotlinx.serialization.DeserializationStrategy
    public final Object deserialize(Decoder decoder) {
        SerialDescriptor serialDescriptor = getDescriptor();
        CompositeDecoder compositeDecoder = decoder.beginStructure(serialDescriptor);
        // Fetched once per call; getValue creates each list serializer on first use and returns
        // the same object afterwards.
        Lazy<?>[] lazySerializers = BridgeProgressResponse.childSerializers;
        String id = null;
        // Bit i is set when element i was present in the input
        int seenMask;
        String timestamp;
        String username;
        BridgeRewardPointsResponse balance;
        BridgeRewardPointsResponse earned;
        List pending;
        List completed;
        List expired;
        // In sequential mode all eight elements arrive in order, so each is decoded by fixed index
        // and the mask is set to 255, every bit 0 to 7.
        if (compositeDecoder.decodeSequentially()) {
            id = compositeDecoder.decodeStringElement(serialDescriptor, 0);
            timestamp = compositeDecoder.decodeStringElement(serialDescriptor, 1);
            username = (String) compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 2, StringSerializer.INSTANCE, null);
            balance = (BridgeRewardPointsResponse) compositeDecoder.decodeSerializableElement(serialDescriptor, 3, AmountSerializer.INSTANCE, null);
            earned = (BridgeRewardPointsResponse) compositeDecoder.decodeSerializableElement(serialDescriptor, 4, AmountSerializer.INSTANCE, null);
            pending = (List) compositeDecoder.decodeSerializableElement(serialDescriptor, 5, (DeserializationStrategy) lazySerializers[5].getValue(), null);
            completed = (List) compositeDecoder.decodeSerializableElement(serialDescriptor, 6, (DeserializationStrategy) lazySerializers[6].getValue(), null);
            expired = (List) compositeDecoder.decodeSerializableElement(serialDescriptor, 7, (DeserializationStrategy) lazySerializers[7].getValue(), null);
            seenMask = 255;
        } else {
            // Otherwise elements may come in any order or be absent. Every value starts null and
            // the mask starts at 0, so anything never seen stays null with its bit clear.
            seenMask = 0;
            timestamp = null;
            username = null;
            balance = null;
            earned = null;
            pending = null;
            completed = null;
            expired = null;
            boolean reading = true;
            while (reading) {
                int index = compositeDecoder.decodeElementIndex(serialDescriptor);
                switch (index) {
                    case -1:
                        reading = false;
                        break;
                    case 0:
                        id = compositeDecoder.decodeStringElement(serialDescriptor, 0);
                        seenMask |= 1;
                        break;
                    case 1:
                        timestamp = compositeDecoder.decodeStringElement(serialDescriptor, 1);
                        seenMask |= 2;
                        break;
                    case 2:
                        // The value read so far is passed as the previous value, so if an element
                        // repeats, the decoder receives the earlier result; the bit is set either
                        // way.
                        username = (String) compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 2, StringSerializer.INSTANCE, username);
                        seenMask |= 4;
                        break;
                    case 3:
                        balance = (BridgeRewardPointsResponse) compositeDecoder.decodeSerializableElement(serialDescriptor, 3, AmountSerializer.INSTANCE, balance);
                        seenMask |= 8;
                        break;
                    case 4:
                        earned = (BridgeRewardPointsResponse) compositeDecoder.decodeSerializableElement(serialDescriptor, 4, AmountSerializer.INSTANCE, earned);
                        seenMask |= 16;
                        break;
                    case 5:
                        pending = (List) compositeDecoder.decodeSerializableElement(serialDescriptor, 5, (DeserializationStrategy) lazySerializers[5].getValue(), pending);
                        seenMask |= 32;
                        break;
                    case 6:
                        completed = (List) compositeDecoder.decodeSerializableElement(serialDescriptor, 6, (DeserializationStrategy) lazySerializers[6].getValue(), completed);
                        seenMask |= 64;
                        break;
                    case 7:
                        expired = (List) compositeDecoder.decodeSerializableElement(serialDescriptor, 7, (DeserializationStrategy) lazySerializers[7].getValue(), expired);
                        seenMask |= 128;
                        break;
                    default:
                        // An index outside 0 to 7 does not belong to this descriptor.
                        throw new UnknownFieldException(index);
                }
            }
        }
        compositeDecoder.endStructure(serialDescriptor);
        // The mask is checked for the required elements (all but username) before the
        // constructor is called; an absent username stays null, its default.
        if ((seenMask & 251) != 251) {
            // Example: input with everything except pending gives mask 255 - 32 = 223, and 223 &
            // 251 is 219, not 251, so this throws for the missing element. With only username
            // absent the mask is 251 and the check passes.
            PluginExceptionsKt.throwMissingFieldException(seenMask, 251, serialDescriptor);
        }
        // Arguments follow descriptor order; username may be null here, and every other argument
        // was seen in the input.
        return new BridgeProgressResponse(id, timestamp, username, balance, earned, pending, completed, expired);
    }

    @Override // kotlinx.serialization.SerializationStrategy
    public final void serialize(Encoder encoder, Object value) {
        BridgeProgressResponse response = (BridgeProgressResponse) value;
        SerialDescriptor serialDescriptor = getDescriptor();
        CompositeEncoder compositeEncoder = encoder.beginStructure(serialDescriptor);
        Lazy<?>[] lazySerializers = BridgeProgressResponse.childSerializers;
        compositeEncoder.encodeStringElement(serialDescriptor, 0, response.getId());
        compositeEncoder.encodeStringElement(serialDescriptor, 1, response.getTimestamp());
        String username = response.getUsername();
        // A null username is never written, even for an encoder that asks for default values. The
        // optional elements in BridgeTaskResponseSerializer differ, since they consult
        // shouldEncodeElementDefault. Decoding this output leaves bit 2 clear and username null.
        if (username != null) {
            compositeEncoder.encodeNullableSerializableElement(serialDescriptor, 2, StringSerializer.INSTANCE, username);
        }
        compositeEncoder.encodeSerializableElement(serialDescriptor, 3, AmountSerializer.INSTANCE, response.getBalance());
        compositeEncoder.encodeSerializableElement(serialDescriptor, 4, AmountSerializer.INSTANCE, response.getEarned());
        // The list elements are written with the same lazily created serializers used for
        // decoding, at the same indices 5 to 7.
        compositeEncoder.encodeSerializableElement(serialDescriptor, 5, (SerializationStrategy) lazySerializers[5].getValue(), response.getPending());
        compositeEncoder.encodeSerializableElement(serialDescriptor, 6, (SerializationStrategy) lazySerializers[6].getValue(), response.getCompleted());
        compositeEncoder.encodeSerializableElement(serialDescriptor, 7, (SerializationStrategy) lazySerializers[7].getValue(), response.getExpired());
        compositeEncoder.endStructure(serialDescriptor);
    }

    @Override // kotlinx.serialization.internal.GeneratedSerializer
    public final KSerializer[] typeParametersSerializers() {
        return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
    }
}
