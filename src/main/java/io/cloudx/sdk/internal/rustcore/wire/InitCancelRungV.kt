/*
 * Value class over a Long: a compile-time type, a bare long at runtime.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class InitCancelRungV(val p: Long)
