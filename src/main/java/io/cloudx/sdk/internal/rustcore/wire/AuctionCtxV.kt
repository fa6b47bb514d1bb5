/*
 * Holds one Long as a distinct inline type, with no boxing object.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class AuctionCtxV(val p: Long)
