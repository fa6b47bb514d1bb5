package io.cloudx.sdk.internal.rustcore.wire

/** Typed struct view over a {@code FillMeta} record, addressed by its handle [p]. */
@JvmInline
public value class FillMetaV(public val p: Long)
