/*
 * Keeps one Long behind a dedicated inline type, distinct from sibling wrappers.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class CancelTimerV(val p: Long)
