package io.cloudx.sdk.internal.rustcore.wire

/** Wire view of `CoordStats`, held as the raw value [p]. */
@JvmInline
value class CoordStatsV(val p: Long)
