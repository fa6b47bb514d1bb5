/*
 * Wraps one Long in an inline value class; two instances are equal when their Longs match.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class SignalFragmentWV(val p: Long)
