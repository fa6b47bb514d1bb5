package io.cloudx.sdk.internal.rustcore.wire

/** Init rungs, each with its wire code. */
enum class InitRung(val code: String) {
    /**
     * Each code is the lowercase name, so Quarantined sends "quarantined".
     */
    Primary("primary"), Hedge("hedge"), Rescue("rescue"),
    Quarantined("quarantined"),
}
