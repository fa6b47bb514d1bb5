/*
 * Keeps one Long apart from other Long-backed types at compile time, without allocation in most
 * uses.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class MetricsGateV(val p: Long)
