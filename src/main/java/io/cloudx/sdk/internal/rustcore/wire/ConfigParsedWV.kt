/*
 * Wraps one Long inline, kept apart in type from ConfigParsedV.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class ConfigParsedWV(val p: Long)
