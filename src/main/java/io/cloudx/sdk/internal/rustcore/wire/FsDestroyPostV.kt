/*
 * Wraps a Long in its own inline type, compiled to the bare value where possible.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class FsDestroyPostV(val p: Long)
