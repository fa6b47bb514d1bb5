/*
 * A single-Long inline class giving compile-time type distinction at no boxing cost.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
public value class AuNonBidV(public val p: Long)
