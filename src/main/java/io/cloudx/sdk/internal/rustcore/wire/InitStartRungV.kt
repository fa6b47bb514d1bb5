/*
 * Gives one Long its own type without allocating when passed unboxed.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class InitStartRungV(val p: Long)
