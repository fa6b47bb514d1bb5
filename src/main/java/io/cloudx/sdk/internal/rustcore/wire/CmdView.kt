/*
 * Wraps a single Long as a typed inline handle for command views.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class CmdView(val p: Long)
