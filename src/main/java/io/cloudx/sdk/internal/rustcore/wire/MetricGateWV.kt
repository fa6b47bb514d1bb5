/*
 * Distinct wrapper around a single Long, inlined as long at runtime.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class MetricGateWV(val p: Long)
