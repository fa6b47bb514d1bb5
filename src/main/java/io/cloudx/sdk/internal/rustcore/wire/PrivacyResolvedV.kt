/*
 * Inline value class around one Long; it carries no state beyond that value.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class PrivacyResolvedV(val p: Long)
