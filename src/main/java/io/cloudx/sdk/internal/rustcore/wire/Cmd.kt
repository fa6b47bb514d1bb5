package io.cloudx.sdk.internal.rustcore.wire

/** A command of a [FlatBatch]: the view [FlatBatch.cmd] hands out. */
typealias Cmd = CmdView
