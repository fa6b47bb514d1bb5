package io.cloudx.sdk.internal.rustcore.wire

/**
 * Names two stages, each paired with the lowercase string code written out for it.
 */
public enum class AuStage(public val code: String) {
    Load("load"),
    Render("render"),
    ;
}
