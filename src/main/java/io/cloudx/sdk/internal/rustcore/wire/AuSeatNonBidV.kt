/*
 * Gives a Long a separate type so it cannot mix with sibling wrappers.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
public value class AuSeatNonBidV(public val p: Long)
