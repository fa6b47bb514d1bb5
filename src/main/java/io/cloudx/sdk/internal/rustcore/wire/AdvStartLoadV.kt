package io.cloudx.sdk.internal.rustcore.wire

/**
 * Ad-view event: a load is started.
 */
@JvmInline
value class AdvStartLoadV(val p: Long)
