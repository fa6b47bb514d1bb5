/*
 * Single-Long value class: type checks apart from Long, no allocation when unboxed.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class FsShowThrewEffectsV(val p: Long)
