/*
 * Gives a Long its own type, so it cannot be swapped for another wrapper.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
public value class AuErrV(public val p: Long)
