package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

// The SDK hooks up third-party ad-quality, revenue and telemetry integrations that the app
// bundles. This build bundles none, so each resolver finds nothing to register.

internal object AdQualityConnectorResolver {
    fun resolveAndRegister(metricsTelemetryTracker: MetricsTelemetryTracker) {
        CXLogger.d("AdQualityConnectorResolver", "No ad-quality integration bundled")
    }
}

internal object AdRevenueConnectorResolver {
    fun resolveAndRegister(metricsTelemetryTracker: MetricsTelemetryTracker) {
        CXLogger.d("AdRevenueConnectorResolver", "No ad-revenue integration bundled")
    }
}

internal object IntegrationTelemetryResolver {
    fun resolveAndAttach(eventTelemetryTracker: EventTelemetryTracker) {
        CXLogger.d("IntegrationTelemetryResolver", "No telemetry integration bundled")
    }
}
