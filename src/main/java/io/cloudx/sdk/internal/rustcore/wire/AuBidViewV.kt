package io.cloudx.sdk.internal.rustcore.wire

/**
 * Auction event: a view of a bid.
 */
@JvmInline
value class AuBidViewV(val p: Long)
