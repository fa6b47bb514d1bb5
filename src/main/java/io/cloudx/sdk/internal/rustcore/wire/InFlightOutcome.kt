package io.cloudx.sdk.internal.rustcore.wire

/** Outcomes of an in-flight load, with the full name as the wire code. */
enum class InFlightOutcome(val code: String) {
    /**
     * Codes repeat the names, but renaming a constant must leave its code string intact.
     */
    Loaded("Loaded"), Failed("Failed"), Closed("Closed"),
}
