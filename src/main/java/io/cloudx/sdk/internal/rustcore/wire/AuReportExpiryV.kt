/*
 * Holds one Long; the inline class keeps it unboxed in most calls.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
public value class AuReportExpiryV(public val p: Long)
