/*
 * Event named "link_browser_opened" whose payload is always the same empty JSON object. That
 * object is built once at class load and returned by every buildPayload call.
 */
package co.gartelor.internal;

import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;

public final class BrowserOpenedEvent extends JsonEvent {
    public static final JsonObject properties;

    static {
        JsonObjectBuilder builder = new JsonObjectBuilder();
        properties = builder.build();
    }

    public BrowserOpenedEvent() {
        super("link_browser_opened");
    }

    @Override
    public JsonObject buildPayload() {
        return properties;
    }

    public String toString() {
        return "BrowserOpened";
    }
}
