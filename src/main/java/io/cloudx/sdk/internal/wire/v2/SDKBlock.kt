/*
 * Holds the app, device and SDK snapshot that requests send as their sdk block, and serializes it
 * field by field. Required fields are always written and nullable ones only when set. The
 * telemetry variant copies the block with the User-Agent cleared, so its JSON drops that key
 * without touching the original.
 */
package io.cloudx.sdk.internal.wire.v2

import org.json.JSONObject

/** The `sdk` block that requests and telemetry carry: the app, the device and the SDK's state. */
data class SDKBlock(
    val appBundle: String,
    val appVersion: String,
    val appBuildNumber: String?,
    val appDistribution: String?,
    val sdkVersion: String,
    val pluginVersion: String?,
    val deviceOS: String,
    val osVersion: String,
    val deviceMake: String,
    val deviceModel: String,
    val deviceType: String,
    val deviceLanguage: String,
    val userAgent: String?,
    val deviceScreenW: Int,
    val deviceScreenH: Int,
    val devicePPI: Int,
    val screenScale: Double,
    val connectionType: Int,
    val deviceCarrier: String?,
    val isVirtualDevice: Boolean,
    val androidApiLevel: Int,
    val deviceMemoryClassMb: Int?,
    val isLowRamDevice: Boolean?,
    val deviceTotalMemGb: Int?,
    val webViewVersion: String?,
    val utcOffsetMinutes: Int,
    val appUptimeMs: Long,
    val appUptimeWallMs: Long,
    val dnsFiltered: Boolean,
    val dnsFilteredReason: String?,
    val appInForeground: Boolean?,
) {
    /** Every field under its own name; null fields are left out. */
    fun toJson(): JSONObject = JSONObject().apply {
        // Every non-null field uses put and every nullable one uses putOpt, so a null value omits
        // its key rather than writing JSON null. This is how forTelemetry's cleared userAgent
        // disappears from the output.
        put("appBundle", appBundle); put("appVersion", appVersion); putOpt("appBuildNumber", appBuildNumber)
        putOpt("appDistribution", appDistribution); put("sdkVersion", sdkVersion); putOpt("pluginVersion", pluginVersion)
        put("deviceOS", deviceOS); put("osVersion", osVersion); put("deviceMake", deviceMake)
        put("deviceModel", deviceModel); put("deviceType", deviceType); put("deviceLanguage", deviceLanguage)
        putOpt("userAgent", userAgent); put("deviceScreenW", deviceScreenW); put("deviceScreenH", deviceScreenH)
        // JSONObject.put with a double throws JSONException for NaN or infinity, so screenScale
        // must be a finite number.
        put("devicePPI", devicePPI); put("screenScale", screenScale); put("connectionType", connectionType)
        putOpt("deviceCarrier", deviceCarrier); put("isVirtualDevice", isVirtualDevice)
        put("androidApiLevel", androidApiLevel); putOpt("deviceMemoryClassMb", deviceMemoryClassMb)
        putOpt("isLowRamDevice", isLowRamDevice); putOpt("deviceTotalMemGb", deviceTotalMemGb)
        putOpt("webViewVersion", webViewVersion); put("utcOffsetMinutes", utcOffsetMinutes)
        put("appUptimeMs", appUptimeMs); put("appUptimeWallMs", appUptimeWallMs); put("dnsFiltered", dnsFiltered)
        // appInForeground is a nullable Boolean, so an unknown state sends no key rather than
        // false.
        putOpt("dnsFilteredReason", dnsFilteredReason); putOpt("appInForeground", appInForeground)
    }
}

/** The block as telemetry sends it: without the User-Agent, which only bidding needs. */
internal fun SDKBlock.forTelemetry(): SDKBlock = copy(userAgent = null)
