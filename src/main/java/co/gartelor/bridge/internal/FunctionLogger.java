/*
 * Adapts GartelorLogger to a single callback. Each log call lowercases the level name, stamps the
 * current UTC time in ISO-like form, and passes a BridgeLogPayload to the sink supplied at
 * construction.
 */
package co.gartelor.bridge.internal;

import co.gartelor.sdk.api.GartelorLogLevel;
import co.gartelor.sdk.api.GartelorLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.jvm.functions.Function1;

public final class FunctionLogger implements GartelorLogger {

    @Override
    public final void log(GartelorLogLevel level, String tag, String message) {
        Function1 sink = this.sink;
        String levelName = level.name().toLowerCase(Locale.ROOT);
        // A new formatter is built on every call, so no formatter is shared between concurrent log
        // calls; the literal Z is accurate because the zone is set to UTC.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = formatter.format(new Date());
        BridgeLogPayload payload = new BridgeLogPayload(levelName, tag, message, timestamp);
        sink.invoke(payload);
    }

    public FunctionLogger(Function1 sink) {
        this.sink = sink;
    }

    public final Function1 sink;
}
