package io.cloudx.sdk.internal.rustcore.wire

/**
 * Auction event: an auction completed.
 */
@JvmInline
value class AuCompletedV(val p: Long)
