/*
 * Gives one Long a dedicated inline type, distinct from the other wrappers here.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class FsDestroyPreV(val p: Long)
