/*
 * An inline wrapper over one Long, so it cannot be mixed with other Long-backed types.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class FsAdoptInstallV(val p: Long)
