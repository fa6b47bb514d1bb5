package io.cloudx.sdk.internal.rustcore.wire

/** Wire view of `CoreCommand::ConfigureEventRetry`, held as the raw value [p]. */
@JvmInline
value class ConfigureEventRetryV(val p: Long)
