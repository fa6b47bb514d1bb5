package io.cloudx.sdk.internal.rustcore.wire

/**
 * Ad-view event: a load start was rejected.
 */
@JvmInline
value class AdvRejectedV(val p: Long)
