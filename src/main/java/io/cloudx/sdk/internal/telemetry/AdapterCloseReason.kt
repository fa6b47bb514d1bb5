package io.cloudx.sdk.internal.telemetry

/**
 * Canonical `adapter_close_reason` values. The wire field is open, so these only keep
 * CloudX-emitted values consistent; they are not a wire-stability contract.
 */
object AdapterCloseReason {
    /**
     * Lowercase snake_case values, kept alongside each other so every emitted reason uses the same
     * spelling.
     */
    const val USER_DISMISS = "user_dismiss"
    const val SHOW_STALL = "show_stall"
    const val PUBLISHER_DESTROY = "publisher_destroy"
    const val SHOW_FAILURE = "show_failure"
}
