/*
 * Wraps one Long in its own type, erased to a plain long where possible.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
public value class AuOutcomesV(public val p: Long)
