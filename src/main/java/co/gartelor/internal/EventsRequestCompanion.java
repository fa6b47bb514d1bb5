/*
 * Returns the shared TrackingEventsRequestSerializer instance as the serializer for
 * TrackingEventsRequest.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;

public final class EventsRequestCompanion {
    public KSerializer<TrackingEventsRequest> serializer() {
        return TrackingEventsRequestSerializer.INSTANCE;
    }
}
