package io.cloudx.sdk.internal.rustcore

import java.nio.ByteBuffer

/**
 * Backend contract for the Rust core. Events are written into a [ByteBuffer]
 * of flat records; commands come back through a packed handle.
 */
internal interface CoreBackend {
    /** Destroys the engine and releases its resources. */
    fun destroy()

    /** Applies a config given its raw JSON bytes. */
    fun applyConfig(configJson: ByteArray): Boolean

    /** Applies a pre-parsed config by registry [configId]. */
    fun applyParsed(configId: Int): Boolean {
        // Backends without a parsed-config registry report failure. CoreEngine.applyParsed passes
        // this false straight to its caller, so this default needs no extra handling there.
        return false
    }

    /**
     * Feeds [len] flat records from [events] at nesting level [depth] and
     * returns a packed command handle (see [io.cloudx.sdk.internal.rustcore.wire.StepResult]);
     * a negative handle means the step failed.
     */
    fun stepFlat(depth: Int, events: ByteBuffer, len: Int, flags: Int): Long

    /** The command buffer for nesting level [depth]. */
    fun commandBuffer(depth: Int): ByteBuffer

    /** Length of the commands the last [stepFlat] at [depth] produced. */
    fun commandLength(depth: Int): Int
}
