package io.cloudx.sdk.internal.rustcore.wire

/** Engine command: start a timer, held as the raw value [p]. */
@JvmInline
value class StartTimerV(val p: Long)
