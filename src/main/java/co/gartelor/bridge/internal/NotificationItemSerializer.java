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

/**
 * Serializes BridgeCompletedTaskResponse: a nested task, a completedAt string and the actual
 * reward amount.
 */
public final class NotificationItemSerializer implements GeneratedSerializer {

    @Override
    public final KSerializer[] childSerializers() {
        // 0 task, 1 completedAt, 2 actualReward; this order must follow the addElement calls.
        return new KSerializer[]{BridgeTaskResponseSerializer.INSTANCE, StringSerializer.INSTANCE, AmountSerializer.INSTANCE};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        SerialDescriptor desc = descriptor;
        CompositeDecoder input = decoder.beginStructure(desc);
        BridgeTaskResponse task = null;
        String completedAt = null;
        BridgeRewardPointsResponse actualReward = null;
        int seen = 0;

        // Sequential mode reads all three in index order and marks them present with 7.
        if (input.decodeSequentially()) {
            task = (BridgeTaskResponse) input.decodeSerializableElement(desc, 0, BridgeTaskResponseSerializer.INSTANCE, null);
            completedAt = input.decodeStringElement(desc, 1);
            actualReward = (BridgeRewardPointsResponse) input.decodeSerializableElement(desc, 2, AmountSerializer.INSTANCE, null);
            seen = 7;
        } else {
            boolean reading = true;
            while (reading) {
                int index = input.decodeElementIndex(desc);
                switch (index) {
                    // -1 ends reading; any absent element stays null, with its bit unset in seen.
                    case -1:
                        reading = false;
                        break;
                    case 0:
                        // Passing task as the previous value means a repeated key decodes against
                        // the earlier result.
                        task = (BridgeTaskResponse) input.decodeSerializableElement(desc, 0, BridgeTaskResponseSerializer.INSTANCE, task);
                        seen |= 1;
                        break;
                    case 1:
                        completedAt = input.decodeStringElement(desc, 1);
                        seen |= 2;
                        break;
                    case 2:
                        actualReward = (BridgeRewardPointsResponse) input.decodeSerializableElement(desc, 2, AmountSerializer.INSTANCE, actualReward);
                        seen |= 4;
                        break;
                    default:
                        // Unknown indices fail here rather than being skipped.
                        throw new UnknownFieldException(index);
                }
            }
        }

        input.endStructure(desc);
        // The bit mask is checked for the required fields before the constructor is called.
        if ((seen & 7) != 7) {
            PluginExceptionsKt.throwMissingFieldException(seen, 7, desc);
        }
        return new BridgeCompletedTaskResponse(task, completedAt, actualReward);
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        BridgeCompletedTaskResponse self = (BridgeCompletedTaskResponse) obj;
        SerialDescriptor desc = descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        output.encodeSerializableElement(desc, 0, BridgeTaskResponseSerializer.INSTANCE, self.getTask());
        output.encodeStringElement(desc, 1, self.getCompletedAt());
        // actualReward uses AmountSerializer, so it has the same coins-and-money shape as other
        // reward amounts.
        output.encodeSerializableElement(desc, 2, AmountSerializer.INSTANCE, self.getActualReward());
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

    public static final NotificationItemSerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        NotificationItemSerializer serializer = new NotificationItemSerializer();
        INSTANCE = serializer;
        // All three elements are required; the name string identifies the type in its serial form.
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("co.gartelor.sdk.bridge.BridgeCompletedTaskResponse", serializer, 3);
        desc.addElement("task", false);
        desc.addElement("completedAt", false);
        desc.addElement("actualReward", false);
        descriptor = desc;
    }
}
