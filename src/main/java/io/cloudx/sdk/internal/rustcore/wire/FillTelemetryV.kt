package io.cloudx.sdk.internal.rustcore.wire

/** Typed struct view over a {@code FillTelemetry} record, addressed by its handle [p]. */
@JvmInline
public value class FillTelemetryV(public val p: Long)
