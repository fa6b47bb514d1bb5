/*
 * Wraps a single Long in a distinct type that is usually passed unboxed at runtime.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class MetricsCfgV(val p: Long)
