/*
 * Wraps one Long in a type, stored as a bare Long where Kotlin can unbox it.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
public value class AuDestroyAdapterV(public val p: Long)
