/*
 * Builds the SDK block of a request by merging a snapshot of device and app facts with signals
 * read fresh on each call. create() is the entry point. Its first call runs buildStable(), which
 * queries the app, device and screen providers and stores the result in the volatile stable field.
 * Later calls reuse that snapshot and re-read user agent, connection, WebView, time, uptime, DNS
 * and foreground state. Every memory reading goes through safeReadSignal; exceptions from the
 * other providers are not caught and propagate out of create().
 */
package io.cloudx.sdk.internal.wire.v2

import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.appinfo.InstallSourceProvider
import io.cloudx.sdk.internal.buildinfo.VirtualDeviceDetector
import io.cloudx.sdk.internal.common.service.AppInForegroundState
import io.cloudx.sdk.internal.common.service.AppUptime
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.connectioninfo.toOrtbConnectionType
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceMemoryInfoProvider
import io.cloudx.sdk.internal.httpclient.DnsFilteredReason
import io.cloudx.sdk.internal.httpclient.DnsFilteredState
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.httpclient.WebViewInfoProvider
import io.cloudx.sdk.internal.screen.ScreenInfoProvider
import java.util.Date
import java.util.TimeZone

/**
 * Builds the `sdk` block of a request from runtime sources. Values that do not
 * change between requests are read once and cached; the rest are read on every call.
 */
internal class SDKBlockProvider(
    private val context: Context,
    private val sdkVersion: String = SDK_VERSION,
    private val pluginVersion: String? = null,
    private val appInfoProvider: AppInfoProvider = AppInfoProvider.instance(context),
    private val deviceInfoProvider: DeviceInfoProvider = DeviceInfoProvider.instance(context),
    private val screenInfoProvider: ScreenInfoProvider = ScreenInfoProvider.instance(context),
    private val connectionInfoProvider: ConnectionInfoProvider =
        ConnectionInfoProvider.instance(context),
    private val userAgentProvider: UserAgentProvider = UserAgentProvider.instance(context),
    private val webViewInfoProvider: WebViewInfoProvider = WebViewInfoProvider.instance(context),
    private val installSourceProvider: InstallSourceProvider =
        InstallSourceProvider.instance(context),
    private val isVirtualDevice: () -> Boolean = VirtualDeviceDetector::isVirtualDevice,
    private val deviceMemoryClassMb: () -> Int? = {
        DeviceMemoryInfoProvider.instance(context).memoryClassMb
    },
    private val isLowRamDevice: () -> Boolean? = {
        DeviceMemoryInfoProvider.instance(context).isLowRamDevice
    },
    private val deviceTotalMemGb: () -> Int? = {
        DeviceMemoryInfoProvider.instance(context).totalMemGbOrNull()
    },
    private val utcOffsetMinutes: () -> Int = {
        TimeZone.getDefault().getOffset(Date().time) / 60_000
    },
    private val appUptimeMs: () -> Long = AppUptime::millis,
    private val appUptimeWallMs: () -> Long = AppUptime::wallMillis,
    private val dnsFilteredReason: () -> DnsFilteredReason? = DnsFilteredState.shared::reason,
    // Process foreground state, nullable.
    private val appInForeground: () -> Boolean? = AppInForegroundState::isInForeground,
) {
    // Values that never change across requests
    private class Stable(
        val appBundle: String,
        val appVersion: String,
        val appBuildNumber: String?,
        val appDistribution: String?,
        val deviceOS: String,
        val osVersion: String,
        val deviceMake: String,
        val deviceModel: String,
        val deviceType: String,
        val deviceLanguage: String,
        val deviceScreenW: Int,
        val deviceScreenH: Int,
        val devicePPI: Int,
        val screenScale: Double,
        val deviceCarrier: String?,
        val isVirtualDevice: Boolean,
        val androidApiLevel: Int,
        val deviceMemoryClassMb: Int?,
        val isLowRamDevice: Boolean?,
    )

    // There is no lock, so two concurrent first calls can both run buildStable(); the later
    // assignment replaces the earlier one, and both callers still get a complete snapshot.
    @Volatile
    private var stable: Stable? = null

    suspend fun create(): SDKBlock {
        // Once stored, the snapshot is never rebuilt for this instance. Carrier, screen size and
        // language therefore keep the values from the first successful call.
        val s = stable ?: buildStable().also { stable = it }
        // The reason is read once so that both DNS fields come from the same value. With a null
        // reason, dnsFiltered is false and dnsFilteredReason is null. Reading the supplier twice
        // could pair true with a null reason if the state changed in between.
        val dnsReason = dnsFilteredReason()
        // Unlike the other two memory signals, deviceTotalMemGb is read on every call.
        // utcOffsetMinutes divides the current offset in milliseconds by 60_000 and includes
        // daylight saving at this instant; for example, 19_800_000 ms gives 330.
        return SDKBlock(
            appBundle = s.appBundle,
            appVersion = s.appVersion,
            appBuildNumber = s.appBuildNumber,
            appDistribution = s.appDistribution,
            sdkVersion = sdkVersion,
            pluginVersion = pluginVersion,
            deviceOS = s.deviceOS,
            osVersion = s.osVersion,
            deviceMake = s.deviceMake,
            deviceModel = s.deviceModel,
            deviceType = s.deviceType,
            deviceLanguage = s.deviceLanguage,
            userAgent = userAgentProvider.userAgentOrNull(),
            deviceScreenW = s.deviceScreenW,
            deviceScreenH = s.deviceScreenH,
            devicePPI = s.devicePPI,
            screenScale = s.screenScale,
            connectionType = connectionInfoProvider.getConnectionInfo()?.type.toOrtbConnectionType(),
            deviceCarrier = s.deviceCarrier,
            isVirtualDevice = s.isVirtualDevice,
            androidApiLevel = s.androidApiLevel,
            deviceMemoryClassMb = s.deviceMemoryClassMb,
            isLowRamDevice = s.isLowRamDevice,
            deviceTotalMemGb = safeReadSignal("deviceTotalMemGb", deviceTotalMemGb),
            webViewVersion = webViewInfoProvider.versionOrNull(),
            utcOffsetMinutes = utcOffsetMinutes(),
            appUptimeMs = appUptimeMs(),
            appUptimeWallMs = appUptimeWallMs(),
            dnsFiltered = dnsReason != null,
            dnsFilteredReason = dnsReason?.wire,
            appInForeground = appInForeground(),
        )
    }

    // Nothing here is caught. If a provider throws, create() fails and stable stays null, so the
    // next create() tries the whole snapshot again.
    private suspend fun buildStable(): Stable {
        val ai = appInfoProvider.getAppInfo()
        val di = deviceInfoProvider.getDeviceInfo()
        val si = screenInfoProvider.getScreenInfo()
        // ifBlank maps empty or whitespace-only versionCode and carrier values to null, for
        // example "" becomes null. deviceType is only ever "tablet" or "phone".
        return Stable(
            appBundle = ai.packageName,
            appVersion = ai.appVersion,
            appBuildNumber = ai.versionCode.ifBlank { null },
            appDistribution = installSourceProvider.getInstallerPackage(),
            deviceOS = di.os,
            osVersion = di.osVersion,
            deviceMake = di.manufacturer,
            deviceModel = di.model,
            deviceType = if (di.isTablet) "tablet" else "phone",
            deviceLanguage = di.language,
            deviceScreenW = si.widthPx,
            deviceScreenH = si.heightPx,
            devicePPI = si.densityDpi,
            screenScale = si.density.toDouble(),
            deviceCarrier = di.mobileCarrier.ifBlank { null },
            isVirtualDevice = isVirtualDevice(),
            androidApiLevel = di.apiLevel,
            // Each memory signal is read independently and soft-fails to null: a
            // throwing signal must not fail the request build.
            deviceMemoryClassMb = safeReadSignal("deviceMemoryClassMb", deviceMemoryClassMb),
            isLowRamDevice = safeReadSignal("isLowRamDevice", isLowRamDevice),
        )
    }

    /**
     * Reads one signal, logging a warning and returning null if the supplier throws,
     * so one faulty signal never affects the others or the request.
     */
    private fun <T> safeReadSignal(name: String, read: () -> T?): T? = try {
        // A null returned by the supplier passes through unchanged, so only the warning log tells
        // a failed read apart from a missing value.
        read()
    } catch (e: Exception) {
        // Only Exception subclasses are caught; an Error thrown by the supplier still propagates
        // to the caller.
        logger.w("Failed to read $name", e)
        null
    }

    companion object {
        /**
         * One logger under the "SDKBlockProvider" component is shared by all instances and is used
         * only for failed signal reads.
         */
        private val logger: CloudXLogger = CXLogger.forComponent("SDKBlockProvider")
    }
}
