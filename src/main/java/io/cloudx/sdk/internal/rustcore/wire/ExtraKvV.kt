package io.cloudx.sdk.internal.rustcore.wire

/** Wire view of an extra key/value entry, held as the raw value [p]. */
@JvmInline
value class ExtraKvV(val p: Long)
