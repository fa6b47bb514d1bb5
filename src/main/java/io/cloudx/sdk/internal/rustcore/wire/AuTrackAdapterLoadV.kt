package io.cloudx.sdk.internal.rustcore.wire

/**
 * Wraps one Long in a distinct type, inlined as a plain long.
 */
@JvmInline
public value class AuTrackAdapterLoadV(public val p: Long)
