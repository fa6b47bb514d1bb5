/*
 * Wraps a single Long in an inline value class of its own type.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class CacheMetricV(val p: Long)
