package io.cloudx.sdk.internal.rustcore.wire

/** Opaque native handle. */
@JvmInline
internal value class AdvAdoptInstallV(val p: Long)
