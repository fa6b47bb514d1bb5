package io.cloudx.sdk.internal.rustcore.wire

/**
 * Ad-view event: an ad reports that it has loaded.
 */
@JvmInline
value class AdvNotifyLoadedV(val p: Long)
