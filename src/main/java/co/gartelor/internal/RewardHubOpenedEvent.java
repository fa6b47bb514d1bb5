/*
 * One shared event named link_reward_hub_opened, whose buildPayload returns the same empty JSON
 * object on every call.
 */
package co.gartelor.internal;

import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;

public final class RewardHubOpenedEvent extends JsonEvent {
  public static final RewardHubOpenedEvent INSTANCE = new RewardHubOpenedEvent();

  /**
   * Built once at class load, with no entries.
   */
  public static final JsonObject payload = new JsonObjectBuilder().build();

  public RewardHubOpenedEvent() {
    super("link_reward_hub_opened");
  }

  @Override
  public final JsonObject buildPayload() {
    return payload;
  }

  @Override
  public final String toString() {
    return "RewardHubOpened";
  }
}
