package io.cloudx.sdk.internal.rustcore.wire

/** Typed struct view over a {@code FillSuspendRendering} record, addressed by its handle [p]. */
@JvmInline
public value class FillSuspendRenderingV(public val p: Long)
