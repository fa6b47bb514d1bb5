/*
 * Gives one Long a separate inline type, so it is never taken for other values.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class ConfigParsedV(val p: Long)
