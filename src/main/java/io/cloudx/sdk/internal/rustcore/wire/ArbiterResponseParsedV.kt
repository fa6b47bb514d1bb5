package io.cloudx.sdk.internal.rustcore.wire

/**
 * Arbiter event: a response is parsed.
 */
@JvmInline
value class ArbiterResponseParsedV(val p: Long)
