/*
 * Distinct wrapper type around one Long, kept unboxed wherever Kotlin allows.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class FsShowStartV(val p: Long)
