/*
 * Wraps one Long; boxing happens only where a nullable or generic type forces it.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class InitConcludedV(val p: Long)
