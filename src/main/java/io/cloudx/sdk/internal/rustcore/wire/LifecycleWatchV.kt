/*
 * One Long under its own type, represented unboxed wherever Kotlin permits.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class LifecycleWatchV(val p: Long)
