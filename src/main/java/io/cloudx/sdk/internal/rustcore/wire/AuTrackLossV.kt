package io.cloudx.sdk.internal.rustcore.wire

/**
 * Keeps a Long under its own type so calls cannot confuse wrappers.
 */
@JvmInline
public value class AuTrackLossV(public val p: Long)
