/*
 * Wraps a Long so signatures can tell it apart from other Longs.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
public value class AuLoadAdapterV(public val p: Long)
