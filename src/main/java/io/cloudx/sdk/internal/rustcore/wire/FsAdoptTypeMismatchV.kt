/*
 * Types a single Long value inline, preventing accidental swaps with sibling wrappers.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class FsAdoptTypeMismatchV(val p: Long)
