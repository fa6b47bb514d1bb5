package io.cloudx.sdk.internal.rustcore.wire

/** Typed struct view over a {@code FillTrackDestroyed} record, addressed by its handle [p]. */
@JvmInline
public value class FillTrackDestroyedV(public val p: Long)
