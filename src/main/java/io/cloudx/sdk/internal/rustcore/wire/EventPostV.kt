package io.cloudx.sdk.internal.rustcore.wire

/** Wire view of an event post request, held as the raw value [p]. */
@JvmInline
value class EventPostV(val p: Long)
