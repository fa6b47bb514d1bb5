/*
 * Reads the host app's identity from the package manager: its package name, which a debug override
 * can replace, its version name, its version code and the package that installed it. Each provider
 * is obtained through a ContextSingleton built from the context. A failed platform lookup yields
 * an empty string or null instead of a throw.
 */
package io.cloudx.sdk.internal.appinfo

import android.content.Context
import android.os.Build
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.ContextSingleton

internal data class AppInfo(val packageName: String, val appVersion: String, val versionCode: String)

/** The host app's package and version. */
internal class AppInfoProvider(private val context: Context) {
    fun getAppInfo(): AppInfo {
        @Suppress("DEPRECATION")
        val packageName = CXDebugConfig.packageNameOverride ?: context.packageName
        val info = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
        // From API 28 the code comes from longVersionCode, and before that from versionCode. When
        // the lookup failed, the code is an empty string, and so is the version name below.
        val code = when {
            info == null -> ""
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> info.longVersionCode.toString()
            else -> @Suppress("DEPRECATION") info.versionCode.toString()
        }
        return AppInfo(packageName, info?.versionName ?: "", code)
    }

    companion object {
        private val singleton = ContextSingleton { AppInfoProvider(it) }
        fun instance(context: Context): AppInfoProvider = singleton.get(context)
    }
}

/** The store the host app was installed from, when the platform says. */
internal class InstallSourceProvider(private val context: Context) {
    /**
     * Android 11 and later use getInstallSourceInfo, older releases getInstallerPackageName. Any
     * throw from either call gives null.
     */
    fun getInstallerPackage(): String? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(context.packageName)
        }
    }.getOrNull()

    companion object {
        private val singleton = ContextSingleton { InstallSourceProvider(it) }
        fun instance(context: Context): InstallSourceProvider = singleton.get(context)
    }
}
