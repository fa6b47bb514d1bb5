/*
 * Distinct type for a single Long, stored as plain long where possible.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class InitQuarantineV(val p: Long)
