/*
 * Returns the shared MessagesEnvelopeSerializer instance as the serializer for MessagesEnvelope.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;

public final class MessagesEnvelopeCompanion {
    public KSerializer<MessagesEnvelope> serializer() {
        return MessagesEnvelopeSerializer.INSTANCE;
    }
}
