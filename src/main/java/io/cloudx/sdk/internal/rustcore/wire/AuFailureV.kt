/*
 * Holds a single Long under a distinct type, inlined as a plain long.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
public value class AuFailureV(public val p: Long)
