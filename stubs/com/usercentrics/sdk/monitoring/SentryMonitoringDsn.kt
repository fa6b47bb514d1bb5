// Stand-in for the consent SDK's crash-monitoring settings: the DSN that SdkMonitorArming hands to
// Sentry and the regions where crash data may be collected. The DSN is a setting of the host (the
// system property "usercentrics.monitoring.dsn"); without it monitoring stays off, so nothing is sent
// off this machine.
package com.usercentrics.sdk.monitoring

internal fun sentryMonitoringDsn(): String = System.getProperty("usercentrics.monitoring.dsn").orEmpty()

internal object CrashReportingRegion {
    // Crash data is not collected where the GDPR or a law like it applies (EEA, UK, Switzerland),
    // nor where the country is unknown.
    private val restricted = setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
        "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH",
    )

    fun isCollectionAllowed(countryCode: String): Boolean {
        val code = countryCode.trim().uppercase()
        return code.isNotEmpty() && code !in restricted
    }
}
