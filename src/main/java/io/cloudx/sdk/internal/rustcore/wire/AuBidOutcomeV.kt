package io.cloudx.sdk.internal.rustcore.wire

/**
 * Auction event: the outcome of a bid.
 */
@JvmInline
value class AuBidOutcomeV(val p: Long)
