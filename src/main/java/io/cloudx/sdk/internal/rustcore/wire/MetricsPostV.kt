/*
 * Types one Long so that calls cannot mix it up with other wrappers.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class MetricsPostV(val p: Long)
