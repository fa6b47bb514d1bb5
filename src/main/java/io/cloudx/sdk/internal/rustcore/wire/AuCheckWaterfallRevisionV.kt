package io.cloudx.sdk.internal.rustcore.wire

/**
 * Auction event: check a waterfall revision.
 */
@JvmInline
value class AuCheckWaterfallRevisionV(val p: Long)
