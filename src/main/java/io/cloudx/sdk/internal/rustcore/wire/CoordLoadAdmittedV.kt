package io.cloudx.sdk.internal.rustcore.wire

/** Wire view of `CoordLoadAdmitted`, held as the raw value [p]. */
@JvmInline
value class CoordLoadAdmittedV(val p: Long)
