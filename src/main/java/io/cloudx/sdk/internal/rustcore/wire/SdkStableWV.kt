/*
 * Inline value class holding one Long, typed apart from the other Long wrappers.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class SdkStableWV(val p: Long)
