package io.cloudx.sdk.internal.rustcore.wire

/** Wire view of a delegate frame, held as the raw value [p]. */
@JvmInline
value class DelegateV(val p: Long)
