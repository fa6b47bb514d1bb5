/*
 * Typed Long wrapper; the inline class avoids allocating an object in most uses.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
public value class AuEvaluateQualityV(public val p: Long)
