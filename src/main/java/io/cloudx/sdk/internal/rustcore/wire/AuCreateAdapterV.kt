package io.cloudx.sdk.internal.rustcore.wire

/**
 * Auction event: create an adapter.
 */
@JvmInline
value class AuCreateAdapterV(val p: Long)
