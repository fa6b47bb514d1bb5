/*
 * Defines the "link_reward_hub_closed" event with no payload fields; toString gives
 * "RewardHubClosed".
 */
package co.gartelor.internal;

import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;

/** "link_reward_hub_closed" event with an empty payload. */
public final class RewardHubClosedEvent extends JsonEvent {
    public RewardHubClosedEvent() {
        super("link_reward_hub_closed");
    }

    @Override
    public JsonObject buildPayload() {
        return EMPTY_PAYLOAD;
    }

    @Override
    public String toString() {
        return "RewardHubClosed";
    }

    /**
     * Shared instance; the class holds no state that varies, so one object can stand for every
     * occurrence of this event.
     */
    public static final RewardHubClosedEvent INSTANCE = new RewardHubClosedEvent();
    public static final JsonObject EMPTY_PAYLOAD = new JsonObjectBuilder().build();
}
