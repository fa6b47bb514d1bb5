package io.cloudx.sdk.internal.rustcore.wire

/**
 * Single-Long inline class giving type safety while staying unboxed in most uses.
 */
@JvmInline
public value class AuTrackLoadSuccessV(public val p: Long)
