/*
 * Returns LinkAvailabilityResponseSerializer.INSTANCE as the KSerializer for SerializableToken
 * values.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;

public final class SerializableTokenCompanion {
    public final KSerializer<SerializableToken> serializer() {
        return LinkAvailabilityResponseSerializer.INSTANCE;
    }
}
