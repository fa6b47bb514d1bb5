/*
 * Value class holding one Long, compiled to a plain long where possible.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class LoadFactsV(val p: Long)
