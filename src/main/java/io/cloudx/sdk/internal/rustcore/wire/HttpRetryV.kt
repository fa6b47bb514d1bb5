/*
 * Keeps one Long distinct by type while costing no object when inlined.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class HttpRetryV(val p: Long)
