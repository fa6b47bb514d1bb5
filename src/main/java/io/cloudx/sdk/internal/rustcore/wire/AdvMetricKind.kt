package io.cloudx.sdk.internal.rustcore.wire

/** Metric kind; the wire code is snake_case. */
internal enum class AdvMetricKind(val code: String) {
    /**
     * Codes are snake_case and independent of the constant names.
     */
    Refresh("refresh"),
    RefreshSuspended("refresh_suspended"),
    RefreshResumed("refresh_resumed");
}
