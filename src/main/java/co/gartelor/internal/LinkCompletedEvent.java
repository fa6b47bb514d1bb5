/*
 * Defines the "link_completed" event, whose payload is one shared empty JsonObject and whose
 * toString is "LinkCompleted".
 */
package co.gartelor.internal;

import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;

/**
 * "link_completed" event with an empty payload.
 */
public final class LinkCompletedEvent extends JsonEvent {
    public LinkCompletedEvent() {
        super("link_completed");
    }

    @Override
    public JsonObject buildPayload() {
        return EMPTY_PAYLOAD;
    }

    @Override
    public String toString() {
        return "LinkCompleted";
    }

    /**
     * Built once and returned by every buildPayload call.
     */
    public static final JsonObject EMPTY_PAYLOAD = new JsonObjectBuilder().build();
}
