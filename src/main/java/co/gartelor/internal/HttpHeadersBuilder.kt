package co.gartelor.internal

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.GartelorFeature
import java.util.Locale

internal class HttpHeadersBuilder(
    private val context: Context,
    private val config: GartelorConfig,
    private val identifiers: DeviceIdentity,
    private val disabledFeatures: Set<GartelorFeature>
) {
    /**
     * Built once on first access. Calling buildHeaders() directly builds a fresh map each time, so
     * a later locale change shows only there.
     */
    val headers: Map<String, String> by lazy { buildHeaders() }

    /**
     * Build headers map with all required headers
     */
    fun buildHeaders(): Map<String, String> {
        val osVersion = Build.VERSION.RELEASE ?: "Unknown"
        val deviceModel = deviceName()
        val appBundleId = context.packageName ?: "Unknown"
        // runCatching turns a failed lookup into a null packageInfo instead of throwing out of
        // header building.
        val packageInfo = runCatching {
            // The PackageInfoFlags overload exists from API 33. Older releases need the int-flags
            // overload.
            if (Build.VERSION.SDK_INT >= 33) {
                context.packageManager.getPackageInfo(appBundleId, PackageManager.PackageInfoFlags.of(0L))
            } else {
                context.packageManager.getPackageInfo(appBundleId, 0)
            }
        }.getOrNull()
        // "Unknown" only when the package can't be looked up; a missing version name is sent empty
        val appVersion = if (packageInfo != null) packageInfo.versionName ?: "" else "Unknown"
        // A full BCP 47 tag such as "en-US", not just the language.
        val languageCode = Locale.getDefault().toLanguageTag()
        val sdkVersion = "1.3.3"
        val sdkPlatform = config.sdkPlatform.value

        // User-Agent: <sdk_name>/<sdk_version>/<app_bundle_id>/<app_version>/<platform>/<os_version>/<device_model>
        val userAgent = "Link SDK/$sdkVersion/$appBundleId/$appVersion/android/$osVersion/$deviceModel"

        return buildMap {
            put("Content-Type", "application/json")
            put("Accept", "application/json")
            put("X-Sdk-Version", sdkVersion)
            put("X-Sdk-Platform", sdkPlatform)
            put("User-Agent", userAgent)
            put("X-App-Bundle-Id", appBundleId)
            put("X-Os-Version", osVersion)
            put("X-Device-Model", deviceModel)
            put("X-App-Version", appVersion)
            put("Accept-Language", languageCode)
            put("X-Integration-Key", config.integrationKey)

            // Add optional IDs if available
            identifiers.gaid?.let { put("X-Gaid", it) }
            identifiers.asid?.let { put("X-Asid", it) }
            identifiers.adid?.let { put("X-Adid", it) }
            identifiers.afid?.let { put("X-Afid", it) }
            identifiers.tjid?.let { put("X-Tjid", it) }
            identifiers.oaid?.let { put("X-Oaid", it) }
            // Unlike the other IDs, a blank alid is left out rather than sent.
            identifiers.alid?.takeIf { it.isNotBlank() }?.let { put("X-Alid", it) }

            if (disabledFeatures.isNotEmpty()) {
                // Sorted so the same set always yields the same value, e.g. {b, a} -> "a,b".
                put("X-Disabled-Features", disabledFeatures.map { it.value }.sorted().joinToString(","))
            }
        }
    }

    companion object {
        /**
         * The device display name for the `X-Device-Model` header.
         *
         * The manufacturer is prepended to [Build.MODEL], but only when it
         * isn't already the model's prefix, so it is never doubled.
         */
        fun deviceName(): String {
            val manufacturer = Build.MANUFACTURER ?: ""
            val model = Build.MODEL ?: ""
            // A blank side yields the other; both blank yields "".
            return when {
                manufacturer.isBlank() -> model
                model.isBlank() -> manufacturer
                // "Maker" + "Maker X1" gives "Maker X1", and "Maker" + "X1" gives "Maker X1". The
                // prefix check ignores case.
                model.startsWith(manufacturer, ignoreCase = true) -> model
                else -> "$manufacturer $model"
            }.trim()
        }
    }
}
