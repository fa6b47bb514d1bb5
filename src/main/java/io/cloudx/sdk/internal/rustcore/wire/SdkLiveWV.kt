/*
 * Wraps a single Long in a value class so it cannot be passed where other wrappers are expected.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline value class SdkLiveWV(val p: Long)
