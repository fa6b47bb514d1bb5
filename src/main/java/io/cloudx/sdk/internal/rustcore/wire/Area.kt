/*
 * Names each subsystem area and pairs it with the lowercase string that stands for it on the wire.
 */
package io.cloudx.sdk.internal.rustcore.wire

/**
 * Subsystem area — wire strings.
 */
enum class Area(val code: String) {
    Auction("auction"),
    Cache("cache"),
    Telemetry("telemetry"),
    Consent("consent"),
    Policy("policy"),
    Native("native"),
    Orchestrator("orchestrator"),
    /**
     * The wire string is all lowercase with no separator, unlike the constant name.
     */
    AdView("adview"),
}
