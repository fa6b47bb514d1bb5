package io.cloudx.sdk.internal.rustcore.wire

/**
 * Names four outcomes, each paired with the fixed string code written out for it.
 */
public enum class AuOutcome(public val code: String) {
    Served("served"),
    LoadedNotShown("loadedNotShown"),
    FailedLoad("failedLoad"),
    FailedRender("failedRender"),
    ;
}
