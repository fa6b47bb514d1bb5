/*
 * Inline value class around one Long, so it cannot be mixed up with other Long wrappers.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class OrchSummaryV(val p: Long)
