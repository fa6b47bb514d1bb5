/*
 * Wraps one Long in its own type, compiled to a plain long.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class FsShowExpiredV(val p: Long)
