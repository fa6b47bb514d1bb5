package io.cloudx.sdk.internal.rustcore.wire

/**
 * Wraps one Long, represented at runtime as a bare long where possible.
 */
@JvmInline
public value class AuTrackWaitedOnInitV(public val p: Long)
