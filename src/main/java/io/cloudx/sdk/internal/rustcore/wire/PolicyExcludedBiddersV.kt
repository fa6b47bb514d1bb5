/*
 * Gives a single Long a dedicated type through an inline value class with no extra fields.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class PolicyExcludedBiddersV(val p: Long)
