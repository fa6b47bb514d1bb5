/*
 * Arms SDK monitoring only when the SDK is active, online, and in a country where crash collection
 * is allowed. It then tags all later events with the settings id. It returns true once these
 * checks pass, even if initialize has quietly stayed off.
 */
package com.usercentrics.sdk.monitoring

import com.usercentrics.sdk.BuildKonfig
import com.usercentrics.sdk.v2.location.data.UsercentricsLocation

internal object SdkMonitorArming {
    /**
     * This is a var, so another DSN source can be assigned. By default it calls
     * sentryMonitoringDsn.
     */
    internal var dsnProvider: () -> String = { sentryMonitoringDsn() }

    fun armIfRegionAllowed(
        resolvedLocation: UsercentricsLocation,
        settingsId: String,
        isOffline: Boolean,
        isActive: Boolean,
    ): Boolean {
        if (!isActive || isOffline) return false

        val allowed = CrashReportingRegion.isCollectionAllowed(resolvedLocation.countryCode)
        if (!allowed) return false

        SdkMonitor.initialize(
            dsn = dsnProvider(),
            release = "usercentrics@${BuildKonfig.sdk_version}",
            environment = CRASH_EVENT_ENVIRONMENT,
            sampleRate = CRASH_EVENT_SAMPLE_RATE,
        )
        SdkMonitor.setTag("settings_id", settingsId)
        return true
    }
}
