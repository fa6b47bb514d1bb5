package io.cloudx.sdk.internal.rustcore.wire

/**
 * Auction event: a single bidder's outcome.
 */
@JvmInline
value class AuBidderOutcomeV(val p: Long)
