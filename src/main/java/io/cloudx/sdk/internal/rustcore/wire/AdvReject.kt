package io.cloudx.sdk.internal.rustcore.wire

/**
 * Reason a load-start is rejected. `code` is the wire string.
 */
enum class AdvReject(val code: String) {
    /** Auto-refresh is on. */
    AutoRefreshOn("auto_refresh_on"),
    /** A load is already in flight. */
    InFlight("in_flight"),
    /** A cached entry is served instead. */
    ServedCached("served_cached"),
    /** A cap is exceeded. */
    OverCap("over_cap"),
}
