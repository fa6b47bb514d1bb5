/*
 * Holds one Long under its own type, inlined to long at runtime.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class FsShowTimedOutV(val p: Long)
