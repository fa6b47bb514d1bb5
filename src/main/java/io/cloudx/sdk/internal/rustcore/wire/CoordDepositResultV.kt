package io.cloudx.sdk.internal.rustcore.wire

/** Wire view of `CoordDepositResult`, held as the raw value [p]. */
@JvmInline
value class CoordDepositResultV(val p: Long)
