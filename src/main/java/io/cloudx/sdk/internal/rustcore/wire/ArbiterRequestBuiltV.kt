package io.cloudx.sdk.internal.rustcore.wire

/**
 * Arbiter event: a request is built.
 */
@JvmInline
value class ArbiterRequestBuiltV(val p: Long)
