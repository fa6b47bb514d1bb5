/*
 * Wraps a single Long so it cannot mix with other Long values.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class GwfFillWV(val p: Long)
