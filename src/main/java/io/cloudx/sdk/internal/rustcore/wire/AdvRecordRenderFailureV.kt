package io.cloudx.sdk.internal.rustcore.wire

/**
 * Ad-view event: the content for this unit failed to render.
 */
@JvmInline
value class AdvRecordRenderFailureV(val p: Long)
