package io.cloudx.sdk.internal.rustcore.wire

/**
 * Auction event: a bid response was parsed.
 */
@JvmInline
value class AuBidResponseParsedV(val p: Long)
