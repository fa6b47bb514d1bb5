/*
 * Gives one Long its own type; where the compiler can, it stays an unboxed long at runtime.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class OrchStartCloudxV(val p: Long)
