package io.cloudx.sdk.internal.rustcore.wire

/** Wire view of `CoreCommand::EventPostReady`, held as the raw value [p]. */
@JvmInline
value class EventPostReadyV(val p: Long)
