/*
 * One-Long inline wrapper; JvmInline keeps it a plain long where not boxed.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class FsClickedV(val p: Long)
