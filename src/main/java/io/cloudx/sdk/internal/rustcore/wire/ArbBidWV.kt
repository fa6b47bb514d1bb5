package io.cloudx.sdk.internal.rustcore.wire

/**
 * Arbiter event for a bid.
 */
@JvmInline
value class ArbBidWV(val p: Long)
