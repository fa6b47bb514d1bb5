/*
 * Gives one Long its own type, compiled as a plain long where possible.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class MetricRateV(val p: Long)
