/*
 * Wraps a single Long as a distinct type through an inline value class.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class PreloadStartV(val p: Long)
