/*
 * Keeps one Long type-distinct from similar wrappers without allocating in most uses.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class OrchDestroyCandidateV(val p: Long)
