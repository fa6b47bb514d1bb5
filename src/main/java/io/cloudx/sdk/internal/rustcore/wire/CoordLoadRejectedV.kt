package io.cloudx.sdk.internal.rustcore.wire

/** Wire view of `CoordLoadRejected`, held as the raw value [p]. */
@JvmInline
value class CoordLoadRejectedV(val p: Long)
