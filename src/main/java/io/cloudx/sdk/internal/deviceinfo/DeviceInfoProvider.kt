/*
 * Gathers a DeviceInfo snapshot from Build, the default Locale, a boolean resource and the
 * telephony service. Callers get a shared provider through instance, which delegates to a
 * ContextSingleton.
 */
package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import io.cloudx.sdk.R
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.Locale

internal data class DeviceInfo(
    val os: String,
    val osVersion: String,
    val manufacturer: String,
    val model: String,
    val isTablet: Boolean,
    val language: String,
    val mobileCarrier: String,
    val apiLevel: Int,
)

/** The device's make, OS and carrier; phone or tablet from the `isTablet` resource. */
internal class DeviceInfoProvider(private val context: Context) {
    /**
     * A new snapshot is built on every call. Null Build fields become "". A failing isTablet
     * lookup gives false, and a missing or throwing telephony service gives "" as the carrier.
     */
    fun getDeviceInfo(): DeviceInfo = DeviceInfo(
        os = "android",
        osVersion = Build.VERSION.RELEASE ?: "",
        manufacturer = Build.MANUFACTURER ?: "",
        model = Build.MODEL ?: "",
        isTablet = runCatching { context.resources.getBoolean(R.bool.isTablet) }.getOrDefault(false),
        language = Locale.getDefault().language,
        mobileCarrier = runCatching {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName
        }.getOrNull() ?: "",
        apiLevel = Build.VERSION.SDK_INT,
    )

    companion object {
        private val singleton = ContextSingleton { DeviceInfoProvider(it) }
        fun instance(context: Context): DeviceInfoProvider = singleton.get(context)
    }
}
