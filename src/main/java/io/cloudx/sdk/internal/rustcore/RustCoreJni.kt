/*
 * Declares the static native entry points the Rust core exports over JNI; they bind only after
 * RustNativeLib has loaded the library, and calling one before that throws UnsatisfiedLinkError.
 */
package io.cloudx.sdk.internal.rustcore

import java.nio.ByteBuffer

/**
 * JNI declarations for the Rust core.
 */
object RustCoreJni {

    /** Returns a core handle, or 0 on failure. The config may be null. */
    @JvmStatic external fun create(config: ByteArray?, seed: Long, nowMs: Long, switches: Int): Long
    /**
     * NativeCoreBackend calls this at most once per handle, since it zeroes its own handle first.
     */
    @JvmStatic external fun destroy(handle: Long)

    /**
     * NativeCoreBackend passes this result straight through and never calls it with a zero handle,
     * returning -1 instead.
     */
    @JvmStatic external fun stepFlat(handle: Long, depth: Int, events: ByteBuffer, len: Int, flags: Int): Long

    /** The command buffer at [depth], or null when there is none. */
    @JvmStatic external fun commandBuffer(handle: Long, depth: Int): ByteBuffer?

    @JvmStatic external fun commandLength(handle: Long, depth: Int): Int

    /**
     * NativeCoreBackend returns false itself for a zero handle, so a false there covers both a
     * destroyed backend and a native refusal.
     */
    @JvmStatic external fun applyConfig(handle: Long, config: ByteArray): Boolean

    @JvmStatic external fun applyParsed(handle: Long, configId: Int): Boolean
    @JvmStatic external fun parseConfig(config: ByteArray): ByteArray
    @JvmStatic external fun parseEnvelope(body: ByteArray): ByteArray

    @JvmStatic external fun replay(recording: ByteArray): Int

    @JvmStatic external fun tokRelease(refs: LongArray, n: Int)

    @JvmStatic external fun tokIntern(text: ByteArray): Long

    @JvmStatic external fun tokText(ref: Long): ByteArray?
    @JvmStatic external fun tokHold(ref: Long): Boolean
    @JvmStatic external fun tokLive(): Int
    @JvmStatic external fun tokBytes(): Long

    @JvmStatic external fun rulings(): Int

    @JvmStatic external fun renderTapeForTest(tape: ByteArray?): ByteArray

    @JvmStatic external fun flatSampleCommands(): ByteArray

    @JvmStatic external fun flatCheckSampleEvents(events: ByteBuffer, len: Int): ByteArray
}
