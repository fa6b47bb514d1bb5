/*
 * Gives a raw Long its own compile-time type, without extra allocation when unboxed.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class FsAdoptExpiredV(val p: Long)
