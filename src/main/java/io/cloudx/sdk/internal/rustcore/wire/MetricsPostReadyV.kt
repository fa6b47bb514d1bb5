/*
 * Single-Long value class that is not interchangeable with its sibling wrappers in this package.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class MetricsPostReadyV(val p: Long)
