/*
 * Gives one Long its own compile-time type; it is normally represented as a plain long.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class ReportExpiryV(val p: Long)
