/*
 * Wraps one Long in its own type, so passing the wrong wrapper fails at compile time.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class PreloadCancelV(val p: Long)
