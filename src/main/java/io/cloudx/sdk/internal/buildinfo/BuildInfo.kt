package io.cloudx.sdk.internal.buildinfo

import android.os.Build

/** The device's Android version, behind a class that tests can replace. */
internal open class BuildInfoProvider {
    open fun isAtLeastNougat(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    open fun isAtLeastTiramisu(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}

/** Tells an emulator from a device by its build fingerprint. */
internal object VirtualDeviceDetector {
    fun isVirtualDevice(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE in setOf("goldfish", "ranchu") || Build.PRODUCT.contains("sdk")
}
