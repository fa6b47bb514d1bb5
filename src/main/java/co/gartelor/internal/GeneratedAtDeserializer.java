/*
 * Decodes any payload into a NotAvailable value with status "unknown_status", keeping only the
 * text of a top-level generatedAt field. It reads the whole element through JsonDecoder, so a
 * non-JSON decoder or a non-object root yields a NotAvailable with a null timestamp. Its
 * descriptor is taken from NotAvailable's own serializer.
 */
package co.gartelor.internal;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.json.JsonDecoder;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

public final class GeneratedAtDeserializer implements DeserializationStrategy {

    public static final GeneratedAtDeserializer INSTANCE = new GeneratedAtDeserializer();

    @Override
    public Object deserialize(Decoder decoder) {
        decoder.getClass();
        JsonDecoder jsonDecoder = decoder instanceof JsonDecoder ? (JsonDecoder) decoder : null;
        JsonElement jsonElement = jsonDecoder != null ? jsonDecoder.decodeJsonElement() : null;
        JsonObject jsonObject = jsonElement instanceof JsonObject ? (JsonObject) jsonElement : null;
        // A missing key, a nested object or an explicit JSON null all end as null; JsonNull is a
        // JsonPrimitive whose contentOrNull is null.
        JsonElement jsonElement2 = jsonObject != null ? jsonObject.get("generatedAt") : null;
        JsonPrimitive jsonPrimitive = jsonElement2 instanceof JsonPrimitive ? (JsonPrimitive) jsonElement2 : null;
        // An unquoted value such as 123 is kept as the text "123".
        return new NotAvailable("unknown_status", jsonPrimitive != null ? JsonElementKt.getContentOrNull(jsonPrimitive) : null);
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return NotAvailable.Companion.serializer().getDescriptor();
    }
}
