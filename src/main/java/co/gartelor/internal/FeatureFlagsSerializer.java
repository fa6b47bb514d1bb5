/*
 * Converts FeatureFlags to and from a structure with one optional boolean element. deserialize
 * records in a bitmask whether the element arrived and passes that bitmask to the FeatureFlags
 * constructor, which falls back to false when it did not. serialize leaves the element out when it
 * is false, unless the format asks for defaults to be written.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

/**
 * Serializer for [FeatureFlags]; displayPayoutStructure is optional and defaults to false.
 */
public final class FeatureFlagsSerializer implements GeneratedSerializer {
  /**
   * Must be initialized before descriptor, because initializeDescriptor passes this field to the
   * descriptor and static fields initialize in order.
   */
  public static final FeatureFlagsSerializer instance = new FeatureFlagsSerializer();

  public static final PluginGeneratedSerialDescriptor descriptor = initializeDescriptor();

  @Override
  public final KSerializer[] childSerializers() {
    return new KSerializer[]{BooleanSerializer.INSTANCE};
  }

  @Override
  public final FeatureFlags deserialize(final Decoder decoder) {
    PluginGeneratedSerialDescriptor descriptor = FeatureFlagsSerializer.descriptor;
    CompositeDecoder decoding = decoder.beginStructure(descriptor);
    boolean displayPayoutStructure = false;
    int identifier = 0;
    boolean loop;

    if (decoding.decodeSequentially()) {
      displayPayoutStructure = decoding.decodeBooleanElement(descriptor, 0);
      identifier = identifier | 1;
    } else {
      loop = true;

      do {
        int index = decoding.decodeElementIndex(descriptor);
        switch (index) {
          // -1 ends the structure; for an empty object the mask stays 0 and the flag becomes
          // false.
          case -1:
            loop = false;
            break;
          case 0:
            displayPayoutStructure = decoding.decodeBooleanElement(descriptor, 0);
            identifier = identifier | 1;
            break;
          default:
            // Any index other than 0 is outside this one-element descriptor and fails.
            throw new UnknownFieldException(index);
        }
      } while (loop);
    }

    decoding.endStructure(descriptor);
    return new FeatureFlags(identifier, displayPayoutStructure);
  }

  @Override
  public final SerialDescriptor getDescriptor() {
    return descriptor;
  }

  @Override
  public final void serialize(final Encoder encoder, final Object obj) {
    FeatureFlags value = (FeatureFlags) obj;

    PluginGeneratedSerialDescriptor descriptor = FeatureFlagsSerializer.descriptor;
    CompositeEncoder encoding = encoder.beginStructure(descriptor);

    // Example: false with a format that skips defaults writes nothing, and reading that back still
    // gives false; true is always written.
    if (encoding.shouldEncodeElementDefault(descriptor, 0) || value.displayPayoutStructure) {
      encoding.encodeBooleanElement(descriptor, 0, value.displayPayoutStructure);
    }

    encoding.endStructure(descriptor);
  }

  @Override
  public final KSerializer[] typeParametersSerializers() {
    return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
  }

  private static PluginGeneratedSerialDescriptor initializeDescriptor() {
    final PluginGeneratedSerialDescriptor descriptor = new PluginGeneratedSerialDescriptor("co.gartelor.sdk.linking.availability.FeatureFlags",
        instance, 1);

    // true marks the element as optional, which lets input omit it.
    descriptor.addElement("displayPayoutStructure", true);
    return descriptor;
  }
}
