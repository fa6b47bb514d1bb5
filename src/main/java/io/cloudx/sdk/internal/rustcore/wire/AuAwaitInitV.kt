package io.cloudx.sdk.internal.rustcore.wire

/**
 * Auction event: waiting for initialization.
 */
@JvmInline
value class AuAwaitInitV(val p: Long)
