package io.cloudx.sdk.internal.rustcore.wire

/** Test probe reply: an echoed token, held as the raw value [p]. */
@JvmInline
value class WireProbeTokEchoedV(val p: Long)
