package io.cloudx.sdk.internal.rustcore.wire

/** Wire view of `CoreCommand::FillCancelPending`, held as the raw value [p]. */
@JvmInline
value class FillCancelPendingV(val p: Long)
