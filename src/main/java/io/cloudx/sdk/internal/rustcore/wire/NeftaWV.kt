/*
 * Wraps one Long in a separate type, usually represented as a raw long at runtime.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class NeftaWV(val p: Long)
