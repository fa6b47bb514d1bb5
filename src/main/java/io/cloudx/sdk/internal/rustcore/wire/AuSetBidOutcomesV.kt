/*
 * A Long behind its own type, kept apart from the other wrappers.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
public value class AuSetBidOutcomesV(public val p: Long)
