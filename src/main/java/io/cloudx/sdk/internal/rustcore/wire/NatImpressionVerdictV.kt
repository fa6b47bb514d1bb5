/*
 * Wraps one Long, inlined as a primitive long unless it is boxed by nullable or generic use.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class NatImpressionVerdictV(val p: Long)
