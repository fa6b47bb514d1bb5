/*
 * Wraps one Long as a distinct inline type, usually stored unboxed.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class FormatCountWV(val p: Long)
