/*
 * Inline value class around one Long; equality compares only that Long value.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class PostBodyV(val p: Long)
