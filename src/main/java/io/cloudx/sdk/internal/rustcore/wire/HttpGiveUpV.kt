/*
 * One Long in a separate type, represented as plain long when unboxed.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class HttpGiveUpV(val p: Long)
