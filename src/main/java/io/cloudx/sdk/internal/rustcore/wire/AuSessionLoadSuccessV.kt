/*
 * Typed wrapper for one Long, inlined so most uses cost no allocation.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
public value class AuSessionLoadSuccessV(public val p: Long)
