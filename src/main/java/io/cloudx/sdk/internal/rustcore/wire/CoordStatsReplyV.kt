package io.cloudx.sdk.internal.rustcore.wire

/** Wire view of `CoordStatsReply`, held as the raw value [p]. */
@JvmInline
value class CoordStatsReplyV(val p: Long)
