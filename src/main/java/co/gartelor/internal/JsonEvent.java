/*
 * Base for named events; subclasses build their JSON payload in buildPayload.
 */
package co.gartelor.internal;

import kotlinx.serialization.json.JsonObject;

public abstract class JsonEvent {
  public final String eventName;

  public JsonEvent(final String eventName) {
    this.eventName = eventName;
  }

  public abstract JsonObject buildPayload();
}
