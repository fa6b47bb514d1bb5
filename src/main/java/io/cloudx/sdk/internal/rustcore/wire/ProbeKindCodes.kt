package io.cloudx.sdk.internal.rustcore.wire

/** Known ProbeKind wire codes. */
object ProbeKindCodes {
    /**
     * Plain string list, not an enum; a code missing here is simply not known.
     */
    val known = listOf("alpha", "beta")
}
