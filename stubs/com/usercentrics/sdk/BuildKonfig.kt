// Stand-in for the consent SDK's generated build constants (com.usercentrics.sdk.BuildKonfig), which
// its own build writes and no registry serves. These are a development build's values: every crash
// event is kept, and the monitoring DSN is set by the host (see sentryMonitoringDsn).
package com.usercentrics.sdk

internal object BuildKonfig {
    const val sdk_version: String = "0.0.0-dev"
    const val sentry_crash_sample_rate: String = "1.0"
    const val sentry_environment: String = "development"
}
