/*
 * Wraps one Long, distinct at compile time and usually an unboxed long at runtime.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class OrchFailedV(val p: Long)
