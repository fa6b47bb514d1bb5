/*
 * Defines the "link_offer_opened" event with no payload fields; toString gives "OfferOpened".
 */
package co.gartelor.internal;

import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;

/**
 * "link_offer_opened" event with an empty payload.
 */
public final class OfferOpenedEvent extends JsonEvent {
    public OfferOpenedEvent() {
        super("link_offer_opened");
    }

    @Override
    public JsonObject buildPayload() {
        return EMPTY_PAYLOAD;
    }

    @Override
    public String toString() {
        return "OfferOpened";
    }

    /**
     * Shared instance; the class holds no state that varies, so one object can stand for every
     * occurrence of the event.
     */
    public static final OfferOpenedEvent INSTANCE = new OfferOpenedEvent();
    public static final JsonObject EMPTY_PAYLOAD = new JsonObjectBuilder().build();
}
