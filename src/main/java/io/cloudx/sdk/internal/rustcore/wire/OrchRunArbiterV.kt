/*
 * Wraps a single Long in an inline value class, giving it a distinct compile-time type.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class OrchRunArbiterV(val p: Long)
