/*
 * Gives one Long its own type, erased to a long in most compiled signatures.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class NatReportExpiryV(val p: Long)
