/*
 * Supplies TrackingEventSerializer.INSTANCE as the KSerializer for EventItem values.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;

public final class RecordCompanion {
    public final KSerializer<EventItem> serializer() {
        return TrackingEventSerializer.INSTANCE;
    }
}
