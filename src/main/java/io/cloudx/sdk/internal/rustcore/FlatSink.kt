package io.cloudx.sdk.internal.rustcore

import io.cloudx.sdk.internal.rustcore.wire.Cmd
import io.cloudx.sdk.internal.rustcore.wire.FlatBatch

/** Handles the commands addressed to the target it was registered under ([CoreEngine.registerFlat]). */
internal fun interface FlatSink {
    fun execute(b: FlatBatch, c: Cmd)
}
