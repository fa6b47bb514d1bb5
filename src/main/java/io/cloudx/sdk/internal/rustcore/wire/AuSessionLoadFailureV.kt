/*
 * Wraps a single Long, passed as a raw long on the JVM where possible.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
public value class AuSessionLoadFailureV(public val p: Long)
