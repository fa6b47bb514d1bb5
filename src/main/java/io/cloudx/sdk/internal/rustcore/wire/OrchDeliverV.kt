/*
 * Single-Long value class that is inlined to a primitive long except when boxed.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class OrchDeliverV(val p: Long)
