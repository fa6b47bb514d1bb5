package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.common.service.AppInForegroundState
import io.cloudx.sdk.internal.common.service.AppUptime
import io.cloudx.sdk.internal.connectioninfo.NetworkFacts
import io.cloudx.sdk.internal.connectioninfo.NetworkFactsSnapshot
import io.cloudx.sdk.internal.connectioninfo.putInto
import org.json.JSONObject

/**
 * The live-moment fields telemetry stamps at send time, snapped together
 * (see [read]) and serialized into a header through [putInto].
 */
internal data class LiveTelemetryFields(
    val networkFacts: NetworkFactsSnapshot,
    val appInForeground: Boolean?,
    val appUptimeMs: Long,
    val appUptimeWallMs: Long,
) {
    /**
     * Foreground state is left out when unknown (null) rather than written as null; both uptime
     * fields are always written.
     */
    fun putInto(header: JSONObject) {
        networkFacts.putInto(header)
        appInForeground?.let { header.put("appInForeground", it) }
        header.put("appUptimeMs", appUptimeMs)
        header.put("appUptimeWallMs", appUptimeWallMs)
    }

    /**
     * read gathers all four values in one call so the header describes a single moment.
     */
    companion object {
        /** Snaps the live connection facts and uptime into one serializable unit. */
        fun read(): LiveTelemetryFields = LiveTelemetryFields(
            networkFacts = NetworkFacts.current(),
            appInForeground = AppInForegroundState.isInForeground(),
            appUptimeMs = AppUptime.millis(),
            appUptimeWallMs = AppUptime.wallMillis(),
        )
    }
}
