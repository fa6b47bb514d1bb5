/*
 * Keeps at most one crash report in a private SharedPreferences file and posts it through
 * CrashTelemetryApi on a later launch. cacheCrash builds a JSON report from the trusted clock, the
 * SDK block and the current config payload, and overwrites any stored report. sendPendingCrash
 * needs a non-null endpoint and removes the report before posting it on the background scope, so
 * each report is attempted at most once. configPayload and endpointUrl are volatile and may be
 * replaced from other threads between these calls.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Best-effort crash telemetry tracker. Caches pending crashes to SharedPreferences
 * and sends them on the next app launch.
 */
class CrashTelemetryTracker(
    private val sdkBlock: SDKBlock,
    @Volatile private var configPayload: String,
    @Volatile private var endpointUrl: String?,
    private val api: CrashTelemetryApi,
    private val prefs: SharedPreferences,
    private val trustedClock: TrustedClock,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("CrashTelemetryTracker")
) {
    private val logger = CXLogger.forComponent("CrashTelemetryTracker")

    companion object {
        // This is a single slot, so each cacheCrash replaces the previous report under this key.
        private const val KEY_PENDING_CRASH = "pending_crash"
        private const val PREFS_NAME = "cloudx_crash_telemetry_store"

        fun create(
            context: Context,
            sdkBlock: SDKBlock,
            configPayload: String,
            endpointUrl: String?,
            api: CrashTelemetryApi,
            trustedClock: TrustedClock
        ) = CrashTelemetryTracker(
            sdkBlock = sdkBlock,
            configPayload = configPayload,
            endpointUrl = endpointUrl,
            api = api,
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
            trustedClock = trustedClock
        )
    }

    fun updatePayload(configPayload: String) {
        // Only reports cached after this call include the new payload.
        this.configPayload = configPayload
    }

    fun updateEndpoint(endpointUrl: String?) {
        // A send that has already launched keeps the endpoint it read. Setting null makes
        // sendPendingCrash leave the report stored.
        this.endpointUrl = endpointUrl
    }

    /**
     * Caches a crash for the next launch, together with the SDK block and the current
     * config telemetry payload.
     */
    fun cacheCrash(message: String, stackTrace: String) {
        val payload = JSONObject().apply {
            put("header", newTelemetryHeader(ts = trustedClock.now()))
            put("sdk", sdkBlock.toJson())
            // An empty config payload is left out; otherwise it is stored as a JSON string value,
            // not as a nested object.
            if (configPayload.isNotEmpty()) put("configTelemetryPayload", configPayload)
            put("message", message)
            put("stackTrace", stackTrace)
        }
        // commit writes synchronously, so the report is on disk before this returns even if the
        // process ends right after.
        prefs.edit().putString(KEY_PENDING_CRASH, payload.toString()).commit()
        logger.d("Crash cached for next launch: $message")
    }

    /**
     * Sends any pending crash from a previous session.
     */
    fun sendPendingCrash() {
        // With no endpoint, the cached report stays in place for a later call.
        val endpoint = endpointUrl ?: return
        val payloadStr = prefs.getString(KEY_PENDING_CRASH, null) ?: return
        // The report is removed before sending, so a failed or corrupt send is not retried.
        prefs.edit().remove(KEY_PENDING_CRASH).apply()
        logger.d("Found pending crash, sending telemetry")
        scope.launch {
            // If the stored string fails to parse it is dropped, since the key is already gone.
            val payload = runCatching { JSONObject(payloadStr) }.getOrNull() ?: run {
                logger.w("Discarding corrupt pending crash payload")
                return@launch
            }
            val result = api.post(endpoint, payload)
            when (result) {
                is CXResult.Success -> logger.d("Crash telemetry sent successfully")
                is CXResult.Failure -> logger.w("Crash telemetry send failed: ${result.error.formattedMessage}")
            }
        }
    }
}
