/*
 * Wraps a native core handle behind CoreBackend and forwards each call to RustCoreJni. destroy
 * zeroes the handle, after which stepFlat returns -1 and applyConfig and applyParsed return false
 * without reaching native code.
 */
package io.cloudx.sdk.internal.rustcore

import io.cloudx.sdk.internal.rustcore.wire.FlatFormatException
import java.nio.ByteBuffer

/** The real core over the JNI bridge. */
internal class NativeCoreBackend private constructor(private var handle: Long) : CoreBackend {

    override fun stepFlat(depth: Int, events: ByteBuffer, len: Int, flags: Int): Long {
        val h = handle
        if (h == 0L) return -1L
        return RustCoreJni.stepFlat(h, depth, events, len, flags)
    }

    override fun commandBuffer(depth: Int): ByteBuffer =
        RustCoreJni.commandBuffer(handle, depth) ?: throw FlatFormatException("no command buffer at $depth")

    override fun commandLength(depth: Int): Int = RustCoreJni.commandLength(handle, depth)

    override fun applyConfig(configJson: ByteArray): Boolean =
        handle.let { h -> h != 0L && RustCoreJni.applyConfig(h, configJson) }

    override fun applyParsed(configId: Int): Boolean =
        handle.let { h -> h != 0L && RustCoreJni.applyParsed(h, configId) }

    override fun destroy() {
        val h = handle
        // Clearing before the native call makes a repeat destroy a no-op, so each handle is freed
        // at most once.
        handle = 0L
        if (h != 0L) RustCoreJni.destroy(h)
    }

    companion object {
        fun create(configJson: ByteArray?, seed: Long, nowMs: Long, switches: Int): NativeCoreBackend? {
            // Returns null when the library won't load, a native symbol is missing, or the core
            // hands back a zero handle.
            if (!RustNativeLib.load()) return null
            val h = try {
                RustCoreJni.create(configJson, seed, nowMs, switches)
            } catch (_: UnsatisfiedLinkError) {
                return null
            }
            return if (h == 0L) null else NativeCoreBackend(h)
        }
    }
}
