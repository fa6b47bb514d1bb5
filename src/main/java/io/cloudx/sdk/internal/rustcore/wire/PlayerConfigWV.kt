/*
 * Wraps one Long in a value class so it is type-checked apart from plain longs.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class PlayerConfigWV(val p: Long)
