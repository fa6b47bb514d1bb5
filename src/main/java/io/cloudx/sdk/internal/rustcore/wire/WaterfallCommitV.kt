package io.cloudx.sdk.internal.rustcore.wire

/** Policy reply: a waterfall start commit, held as the raw value [p]. */
@JvmInline
value class WaterfallCommitV(val p: Long)
