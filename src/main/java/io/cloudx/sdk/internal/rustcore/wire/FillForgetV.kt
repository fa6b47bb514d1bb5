package io.cloudx.sdk.internal.rustcore.wire

/** Typed struct view over a {@code FillForget} record, addressed by its handle [p]. */
@JvmInline
public value class FillForgetV(public val p: Long)
