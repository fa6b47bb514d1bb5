package io.cloudx.sdk.internal.rustcore.wire

/** Policy reply: a waterfall start permit, held as the raw value [p]. */
@JvmInline
value class WaterfallPermitV(val p: Long)
