/*
 * Value class around one Long that keeps it apart from similar wrappers.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class NatNotifyExpiredV(val p: Long)
