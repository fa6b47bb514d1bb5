package io.cloudx.sdk.internal.rustcore.wire

/** Wire view of `CoreCommand::EventPostSettle`, held as the raw value [p]. */
@JvmInline
value class EventPostSettleV(val p: Long)
