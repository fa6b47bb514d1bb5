/*
 * Holds a single Long as its own inline value class type.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class ClearAuctionDedupV(val p: Long)
