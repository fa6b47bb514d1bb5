package io.cloudx.sdk.internal.rustcore.wire

/** What became of a bid, as the bid outcomes report it. The ordinal is the wire value. */
enum class TelemetryOutcome(val code: String) {
    Served("served"),
    FailedLoad("failedLoad"),
    LoadedNotShown("loadedNotShown"),
}
