package io.cloudx.sdk.internal.rustcore.wire

/**
 * Why an ad view is paused. `code` is the wire string.
 */
enum class AdvPauseReason(val code: String) {
    /** Unit not user-visible. */
    NotVisible("not_visible"),
    /** Inline video is playing. */
    InlineVideo("inline_video"),
    /** Stopped. */
    Stopped("stopped"),
}
