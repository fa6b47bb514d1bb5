/*
 * Converts BridgeTaskProgressResponse to and from a kotlinx.serialization structure of two long
 * elements: value at index 0 and target at index 1, both required. The descriptor is built once
 * from INSTANCE and shared by serialize, deserialize and getDescriptor. Its element indices are
 * the ones both paths pass to the encoder and decoder. deserialize records which elements it read
 * in a bitmask, and passes that bitmask to the response constructor together with the values.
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

/**
 * Serializer for [BridgeTaskProgressResponse] with its two required `long` fields, value and target.
 */
public final class BridgeTaskProgressResponseSerializer implements GeneratedSerializer {
  /**
   * Must stay above descriptor: initializeDescriptor reads INSTANCE, and static fields initialize
   * in order, so swapping them would register a null serializer.
   */
  public static final BridgeTaskProgressResponseSerializer INSTANCE = new BridgeTaskProgressResponseSerializer();

  public static final PluginGeneratedSerialDescriptor descriptor = initializeDescriptor();

  @Override
  public final KSerializer[] childSerializers() {
    // One LongSerializer serves both slots, listed in element order: value, then target.
    KSerializer longSerializer = LongSerializer.INSTANCE;
    return new KSerializer[]{longSerializer, longSerializer};
  }

  @Override
  public final BridgeTaskProgressResponse deserialize(final Decoder decoder) {
    PluginGeneratedSerialDescriptor descriptor = BridgeTaskProgressResponseSerializer.descriptor;
    CompositeDecoder decoding = decoder.beginStructure(descriptor);
    long value = 0L;
    long target = 0L;
    // Presence bitmask: bit 1 stands for value and bit 2 for target, so reading both gives 3.
    int identifier = 0;
    boolean loop;

    // In sequential mode the format promises every element in declaration order, so both are read
    // by fixed index without asking for indices.
    if (decoding.decodeSequentially()) {
      value = decoding.decodeLongElement(descriptor, 0);
      identifier = identifier | 1;
      target = decoding.decodeLongElement(descriptor, 1);
      identifier = identifier | 2;
    } else {
      loop = true;

      do {
        int index = decoding.decodeElementIndex(descriptor);
        switch (index) {
          // -1 is the decoder's end-of-structure marker; an empty structure stops here with both
          // values 0 and the mask 0.
          case -1:
            loop = false;
            break;
          case 0:
            value = decoding.decodeLongElement(descriptor, 0);
            identifier = identifier | 1;
            break;
          case 1:
            target = decoding.decodeLongElement(descriptor, 1);
            identifier = identifier | 2;
            break;
          default:
            // Indices past 1 are not described by this descriptor, so they fail here rather than
            // being skipped.
            throw new UnknownFieldException(index);
        }
      } while (loop);
    }

    decoding.endStructure(descriptor);
    return new BridgeTaskProgressResponse(identifier, value, target);
  }

  @Override
  public final SerialDescriptor getDescriptor() {
    return descriptor;
  }

  @Override
  public final void serialize(final Encoder encoder, final Object obj) {
    BridgeTaskProgressResponse value = (BridgeTaskProgressResponse) obj;

    PluginGeneratedSerialDescriptor descriptor = BridgeTaskProgressResponseSerializer.descriptor;
    CompositeEncoder encoding = encoder.beginStructure(descriptor);

    // Both elements are written every time, since neither is optional.
    encoding.encodeLongElement(descriptor, 0, value.value);
    encoding.encodeLongElement(descriptor, 1, value.target);
    encoding.endStructure(descriptor);
  }

  @Override
  public final KSerializer[] typeParametersSerializers() {
    return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
  }

  private static PluginGeneratedSerialDescriptor initializeDescriptor() {
    // The serial name and the element count 2 fix the descriptor; the count must match the number
    // of addElement calls below.
    final PluginGeneratedSerialDescriptor descriptor = new PluginGeneratedSerialDescriptor("co.gartelor.sdk.bridge.BridgeTaskProgressResponse",
        INSTANCE, 2);

    // false marks the element as required.
    descriptor.addElement("value", false);
    descriptor.addElement("target", false);
    return descriptor;
  }
}
