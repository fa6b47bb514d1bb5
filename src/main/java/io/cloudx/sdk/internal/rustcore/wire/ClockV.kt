/*
 * Wraps one Long inline so it is typed separately from plain Longs.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class ClockV(val p: Long)
