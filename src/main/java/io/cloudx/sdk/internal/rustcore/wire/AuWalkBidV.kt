/*
 * Wraps one Long in an inline value class, typed apart from other Longs.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class AuWalkBidV(val p: Long)
