package io.cloudx.sdk.internal.rustcore.wire

/** Typed struct view over a {@code FillResumeRendering} record, addressed by its handle [p]. */
@JvmInline
public value class FillResumeRenderingV(public val p: Long)
