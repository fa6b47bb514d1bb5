/*
 * Wraps one Long; as an inline class it is usually held as the bare Long.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class FsAdoptNotReadyV(val p: Long)
