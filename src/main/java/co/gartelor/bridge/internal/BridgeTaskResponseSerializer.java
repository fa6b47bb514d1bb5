/*
 * Converts BridgeTaskResponse to and from kotlinx.serialization formats as a seven-element
 * structure: id, kind and title strings, a reward amount, a hasProgress flag, a nullable progress
 * object and a nullable rewardDropsAt string. The static descriptor fixes the indices that
 * childSerializers, deserialize and serialize share, and progress is handled by
 * BridgeTaskProgressResponseSerializer.INSTANCE. Decoding tracks seen elements in a bit mask and
 * demands the first five. Encoding omits null optional elements unless the encoder wants defaults.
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
import kotlinx.serialization.internal.StringSerializer;

/**
 * Keeps no per-call state; the static descriptor is its only field besides INSTANCE, so the one
 * instance can be shared, as BridgeTaskResponseCompanion.serializer() does.
 */
public final class BridgeTaskResponseSerializer implements GeneratedSerializer {
    public static final PluginGeneratedSerialDescriptor descriptor;
    /**
     * Initialized before the static block below, which passes it into the descriptor; placing it
     * after the block would give the descriptor null.
     */
    public static final BridgeTaskResponseSerializer INSTANCE = new BridgeTaskResponseSerializer();

    static {
        // The count 7 must equal the number of addElement calls. Their order sets indices 0 to 6
        // and the matching mask bits, and true on the last two marks them optional.
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("co.gartelor.sdk.bridge.BridgeTaskResponse", INSTANCE, 7);
        pluginGeneratedSerialDescriptor.addElement("id", false);
        pluginGeneratedSerialDescriptor.addElement("kind", false);
        pluginGeneratedSerialDescriptor.addElement("title", false);
        pluginGeneratedSerialDescriptor.addElement("reward", false);
        pluginGeneratedSerialDescriptor.addElement("hasProgress", false);
        pluginGeneratedSerialDescriptor.addElement("progress", true);
        pluginGeneratedSerialDescriptor.addElement("rewardDropsAt", true);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override // kotlinx.serialization.KSerializer, kotlinx.serialization.SerializationStrategy, kotlinx.serialization.DeserializationStrategy
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override // kotlinx.serialization.internal.GeneratedSerializer
    public final KSerializer[] childSerializers() {
        BridgeTaskProgressResponseSerializer bridgeTaskProgressResponseSerializer = BridgeTaskProgressResponseSerializer.INSTANCE;
        StringSerializer stringSerializer = StringSerializer.INSTANCE;
        // One serializer per element in index order: three strings, AmountSerializer for reward,
        // BooleanSerializer for the flag, then nullable wrappers for progress and rewardDropsAt,
        // since both may be null.
        return new KSerializer[]{stringSerializer, stringSerializer, stringSerializer, AmountSerializer.INSTANCE, BooleanSerializer.INSTANCE, BuiltinSerializersKt.getNullable(bridgeTaskProgressResponseSerializer), BuiltinSerializersKt.getNullable(stringSerializer)};
    }

    @Override // kotlinx.serialization.DeserializationStrategy
    public final Object deserialize(Decoder decoder) {
        SerialDescriptor serialDescriptor = getDescriptor();
        CompositeDecoder compositeDecoder = decoder.beginStructure(serialDescriptor);
        String id;
        String kind;
        String title;
        BridgeRewardPointsResponse reward;
        boolean hasProgress;
        BridgeTaskProgressResponse progress;
        String rewardDropsAt;
        // Bit i is set when element i was present in the input
        int seenMask;
        // In sequential mode all seven elements are read in order by fixed index, so the mask is
        // 127, bits 0 to 6 all set.
        if (compositeDecoder.decodeSequentially()) {
            id = compositeDecoder.decodeStringElement(serialDescriptor, 0);
            kind = compositeDecoder.decodeStringElement(serialDescriptor, 1);
            title = compositeDecoder.decodeStringElement(serialDescriptor, 2);
            reward = (BridgeRewardPointsResponse) compositeDecoder.decodeSerializableElement(serialDescriptor, 3, AmountSerializer.INSTANCE, null);
            hasProgress = compositeDecoder.decodeBooleanElement(serialDescriptor, 4);
            progress = (BridgeTaskProgressResponse) compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 5, BridgeTaskProgressResponseSerializer.INSTANCE, null);
            // rewardDropsAt goes through the nullable path even here, so an explicit null in the
            // input decodes to null.
            rewardDropsAt = (String) compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 6, StringSerializer.INSTANCE, null);
            seenMask = 127;
        } else {
            // For the index loop every value starts at its empty default, with hasProgress false
            // and the mask 0, so an element absent from the input keeps that default.
            hasProgress = false;
            id = null;
            kind = null;
            title = null;
            reward = null;
            progress = null;
            seenMask = 0;
            rewardDropsAt = null;
            boolean reading = true;
            while (reading) {
                // Elements may arrive in any order; the loop ends when decodeElementIndex returns
                // -1.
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
                        kind = compositeDecoder.decodeStringElement(serialDescriptor, 1);
                        seenMask |= 2;
                        break;
                    case 2:
                        title = compositeDecoder.decodeStringElement(serialDescriptor, 2);
                        seenMask |= 4;
                        break;
                    case 3:
                        reward = (BridgeRewardPointsResponse) compositeDecoder.decodeSerializableElement(serialDescriptor, 3, AmountSerializer.INSTANCE, reward);
                        seenMask |= 8;
                        break;
                    case 4:
                        hasProgress = compositeDecoder.decodeBooleanElement(serialDescriptor, 4);
                        seenMask |= 16;
                        break;
                    case 5:
                        // The progress read so far is passed as the previous value, so a repeated
                        // progress element hands the decoder the earlier object.
                        progress = (BridgeTaskProgressResponse) compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 5, BridgeTaskProgressResponseSerializer.INSTANCE, progress);
                        seenMask |= 32;
                        break;
                    case 6:
                        rewardDropsAt = (String) compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 6, StringSerializer.INSTANCE, rewardDropsAt);
                        seenMask |= 64;
                        break;
                    default:
                        // Indices past 6 are not in this descriptor.
                        throw new UnknownFieldException(index);
                }
            }
        }
        compositeDecoder.endStructure(serialDescriptor);
        // The mask is checked for the five required elements before the constructor is called;
        // an absent progress or rewardDropsAt stays null, its default.
        if ((seenMask & 31) != 31) {
            // Example: input with every element but title gives mask 127 - 4 = 123, and 123 & 31
            // is 27, not 31, so this throws. Input missing only progress and rewardDropsAt gives
            // 31, which passes.
            PluginExceptionsKt.throwMissingFieldException(seenMask, 31, serialDescriptor);
        }
        // No check ties hasProgress to progress here, so a decoded object can have hasProgress
        // true with progress null, or the reverse.
        return new BridgeTaskResponse(id, kind, title, reward, hasProgress, progress, rewardDropsAt);
    }

    @Override // kotlinx.serialization.SerializationStrategy
    public final void serialize(Encoder encoder, Object value) {
        BridgeTaskResponse response = (BridgeTaskResponse) value;
        SerialDescriptor serialDescriptor = getDescriptor();
        CompositeEncoder compositeEncoder = encoder.beginStructure(serialDescriptor);
        // The five required elements are written unconditionally and in index order, so their bits
        // are always set when the output is decoded again.
        compositeEncoder.encodeStringElement(serialDescriptor, 0, response.getId());
        compositeEncoder.encodeStringElement(serialDescriptor, 1, response.getKind());
        compositeEncoder.encodeStringElement(serialDescriptor, 2, response.getTitle());
        compositeEncoder.encodeSerializableElement(serialDescriptor, 3, AmountSerializer.INSTANCE, response.getReward());
        // hasProgress is always written. progress is written when non-null, or when the encoder
        // asks for default values, whatever hasProgress says.
        compositeEncoder.encodeBooleanElement(serialDescriptor, 4, response.getHasProgress());
        BridgeTaskProgressResponse bridgeTaskProgressResponse = response.getProgress();
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 5) || bridgeTaskProgressResponse != null) {
            compositeEncoder.encodeNullableSerializableElement(serialDescriptor, 5, BridgeTaskProgressResponseSerializer.INSTANCE, bridgeTaskProgressResponse);
        }
        String rewardDropsAt = response.getRewardDropsAt();
        // A null rewardDropsAt is left out unless the encoder asks for default values, so decoding
        // that output leaves bit 6 of the mask clear.
        if (compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 6) || rewardDropsAt != null) {
            compositeEncoder.encodeNullableSerializableElement(serialDescriptor, 6, StringSerializer.INSTANCE, rewardDropsAt);
        }
        compositeEncoder.endStructure(serialDescriptor);
    }

    @Override // kotlinx.serialization.internal.GeneratedSerializer
    public final KSerializer[] typeParametersSerializers() {
        // Delegates to the GeneratedSerializer default implementation for type-parameter
        // serializers.
        return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
    }
}
