package io.cloudx.sdk.internal.rustcore

import io.cloudx.sdk.internal.CXLogger
import java.io.File

/**
 * Loads the Rust core's JNI bridge exactly once. A missing packaged library returns false rather than
 * throwing; the caller decides whether absence is acceptable.
 */
internal object RustNativeLib {

    private const val TAG = "RustNativeLib"
    private const val LIB = "cloudx_sdk_core"

    /**
     * Host-test opt-in: a path to a host-built shared library, ignored on an Android VM.
     */
    const val HOST_LIB_PROPERTY = "rustSdkCore.hostLib"

    /**
     * The default lazy mode is synchronized, so loadOnce runs at most once and its result, false
     * included, is cached without retry.
     */
    private val loaded: Boolean by lazy { loadOnce() }

    fun load(): Boolean = loaded

    private fun loadOnce(): Boolean {
        val hostLib = System.getProperty(HOST_LIB_PROPERTY).orEmpty()
        // An empty or unset property falls through to the packaged library; on an Android VM the
        // property is ignored.
        if (hostLib.isNotEmpty() && !isAndroidVm()) return loadHostLib(File(hostLib))
        return try {
            // The name is mapped to the platform file name, for example libcloudx_sdk_core.so on
            // Android.
            System.loadLibrary(LIB)
            true
        } catch (_: UnsatisfiedLinkError) {
            CXLogger.e(TAG, "Rust core is not packaged")
            false
        }
    }

    private fun isAndroidVm(): Boolean = System.getProperty("java.vm.vendor").orEmpty().contains("Android", ignoreCase = true)

    private fun loadHostLib(file: File): Boolean {
        // Only a missing file returns false; System.load on a file that cannot be loaded throws
        // UnsatisfiedLinkError.
        if (!file.isFile) return false
        System.load(file.absolutePath)
        return true
    }
}
