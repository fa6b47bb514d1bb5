/*
 * Gives a Long a separate type that JVM code sees as long.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class FsShowNotReadyV(val p: Long)
