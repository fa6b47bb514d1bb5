package io.cloudx.sdk.internal.rustcore.wire

/** Wire view of `CoreCommand::FillDestroy`, held as the raw value [p]. */
@JvmInline
value class FillDestroyV(val p: Long)
