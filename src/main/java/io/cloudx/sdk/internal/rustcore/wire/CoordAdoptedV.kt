package io.cloudx.sdk.internal.rustcore.wire

/** Wire view of `CoordAdopted`, held as the raw value [p]. */
@JvmInline
value class CoordAdoptedV(val p: Long)
