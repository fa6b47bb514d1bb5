/*
 * Distinct compile-time type around a single Long, inlined where Kotlin allows.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
public value class AuParticipantV(public val p: Long)
