package io.cloudx.sdk.internal.rustcore.wire

/**
 * Why a previously returned entry is being torn down. `code` is the wire string.
 */
enum class AdvRelease(val code: String) {
    /** Replaced by a newer entry. */
    Superseded("superseded"),
    /** An error occurred after loading. */
    PostLoadError("post_load_error"),
    /** An inline-video entry is discarded. */
    InlineVideoDiscard("inline_video_discard"),
    /** Quality policy blocked the entry. */
    QualityBlocked("quality_blocked"),
    /** The view was destroyed. */
    Destroyed("destroyed"),
}
