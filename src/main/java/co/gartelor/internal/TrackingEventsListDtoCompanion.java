/*
 * Returns TrackingEventsListDtoSerializer.INSTANCE as the KSerializer for TrackingEventsListDto
 * values.
 */
package co.gartelor.internal;

import kotlinx.serialization.KSerializer;

public final class TrackingEventsListDtoCompanion {
    public final KSerializer<TrackingEventsListDto> serializer() {
        return TrackingEventsListDtoSerializer.INSTANCE;
    }
}
