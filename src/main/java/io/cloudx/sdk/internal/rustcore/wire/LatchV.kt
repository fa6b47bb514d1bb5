/*
 * Wraps a Long so it is type-checked apart from other Long wrappers.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class LatchV(val p: Long)
