/*
 * Distinct compile-time type over one Long, with no object at runtime in most uses.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class NatLoadExpiredOnArrivalV(val p: Long)
