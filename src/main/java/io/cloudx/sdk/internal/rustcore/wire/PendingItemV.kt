/*
 * Inline value class holding one Long, distinct at compile time from every other wrapper here.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class PendingItemV(val p: Long)
