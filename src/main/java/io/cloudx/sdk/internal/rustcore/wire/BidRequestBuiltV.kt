/*
 * Gives a bare Long its own inline type so signatures cannot mix it.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class BidRequestBuiltV(val p: Long)
