package io.cloudx.sdk.internal.rustcore.wire

/** Wire view of an end card payload, held as the raw value [p]. */
@JvmInline
value class EndCardWV(val p: Long)
