package io.cloudx.sdk.internal.rustcore.wire

/** Wire view of `ErrorInfo`, held as the raw value [p]. */
@JvmInline
value class ErrorInfoV(val p: Long)
