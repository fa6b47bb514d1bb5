/*
 * Lists seven release constants, each holding a fixed snake_case string code that differs in
 * spelling from its Kotlin constant name.
 */
package io.cloudx.sdk.internal.rustcore.wire

enum class OrchRelease(val code: String) {
    Loser("loser"),
    TimedOut("timed_out"),
    Cancelled("cancelled"),
    RetainedReplaced("retained_replaced"),
    HandoffRejected("handoff_rejected"),
    Destroyed("destroyed"),
    Failed("failed"),
}
