/*
 * Inline value class holding one Long, kept apart from other Long-backed types by the compiler.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class PreloadCfgV(val p: Long)
