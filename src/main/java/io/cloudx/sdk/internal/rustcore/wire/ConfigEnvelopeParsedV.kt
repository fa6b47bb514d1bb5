/*
 * Holds one Long in an inline class with its own distinct type.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class ConfigEnvelopeParsedV(val p: Long)
