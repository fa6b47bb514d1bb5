/*
 * Single-Long wrapper that lets signatures tell this value from other Long-backed types.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class NatTeardownAfterErrorV(val p: Long)
