/*
 * Inline class over a single Long, costing no object except where boxed.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class FsDiscardCachedV(val p: Long)
