/*
 * Wraps a single Long as its own type; it is boxed only when used as nullable or generic.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class OutcomeWV(val p: Long)
