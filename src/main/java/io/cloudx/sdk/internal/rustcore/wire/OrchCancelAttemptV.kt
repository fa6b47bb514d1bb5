/*
 * Value class over one Long that stays distinct from the other Orch wrappers.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class OrchCancelAttemptV(val p: Long)
