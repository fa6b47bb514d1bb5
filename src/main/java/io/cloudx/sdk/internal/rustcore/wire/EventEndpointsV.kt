package io.cloudx.sdk.internal.rustcore.wire

/** Wire view of `EventEndpoints`, held as the raw value [p]. */
@JvmInline
value class EventEndpointsV(val p: Long)
