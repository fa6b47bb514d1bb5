/*
 * Builds the init request body, sends it to the init server and turns the reply into a Config. It
 * also reads a fresh-config envelope out of auction responses. buildConfigRequest assembles the
 * SDK block, session id, privacy state and an optional test flag into a ConfigRequest.
 * ConfigApi.fetchConfig POSTs that body once and hands a 200 body to jsonToConfig, which reads
 * each top-level field with a fallback and passes bidders, ad units, metrics and device config to
 * private parsers. parseConfigEnvelope works apart from the init path: it sorts an auction body
 * into Present, Malformed or Absent.
 */
package io.cloudx.sdk.internal.config

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeRequest
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.telemetry.TelemetryMetricConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** The body of the init request. */
internal class ConfigRequest(val json: JSONObject)

internal suspend fun buildConfigRequest(
    appContext: Context,
    pluginVersion: String?,
    privacyService: PrivacyService,
    sessionId: String,
    forceTestMode: Boolean?,
): ConfigRequest = ConfigRequest(
    JSONObject().apply {
        /**
         * The SDK block is built from the app context, SDK_VERSION and the plugin version, which
         * may be null.
         */
        put("sdk", SDKBlockProvider(appContext, SDK_VERSION, pluginVersion).create().toJson())
        put("sessionId", sessionId)
        put("privacy", privacyService.toJson())
        /**
         * putOpt leaves the key out when forceTestMode is null, so the server sees testMode only
         * when a caller forces it, to true or to false.
         */
        putOpt("testMode", forceTestMode)
    },
)

/** Fetches the SDK's config from the init server. */
internal class ConfigApi(private val appContext: Context) {
    /**
     * POSTs [request] to [initUrl] with the app key: 200 gives the config, a 204 with
     * `X-CloudX-Status: SDK_DISABLED` gives SDK_DISABLED, a 401 INVALID_APP_KEY.
     */
    suspend fun fetchConfig(appKey: String, request: ConfigRequest, initUrl: String): CXResult<Config> {
        // The body is the request JSON serialized as it stands, sent with the app key as bearer
        // auth and the v3 payload-version mark.
        val httpRequest = Request.Builder()
            .url(initUrl)
            .withBearerAuth(appKey)
            .withPayloadVersionV3()
            .markInternal()
            .post(request.json.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // RetryStrategy.None makes a single attempt. The shared 204 handler's result is not typed
        // for Config, so it is cast, hence the suppression.
        @Suppress("UNCHECKED_CAST")
        return executeRequest(
            client = CloudXHttpClient.clientFor(appContext, initUrl),
            request = httpRequest,
            retry = RetryStrategy.None,
            authFailureCode = CloudXErrorCode.INVALID_APP_KEY,
            onOk = { _, body -> jsonToConfig(body) },
            onNoContent = { resp, body -> standardCloudXNoContentHandler()(resp, body) as CXResult<Config> },
        )
    }
}

/**
 * Parses an init response body. Unknown networks and ad-unit types are skipped; a body that is no
 * JSON object gives NETWORK_INVALID_RESPONSE.
 */
internal fun jsonToConfig(body: String): CXResult<Config> = try {
    // JSONObject throws when the body is not a JSON object; the catch below turns that into a
    // failure.
    val json = JSONObject(body)
    // optStringOrNull turns a missing, null or empty value into null, but configPayload and
    // auctionEndpointUrl use optString and become "" when missing; ConfigStore.applyCandidate
    // later rejects the blank endpoint. A repeated bidder network or ad-unit id keeps the last
    // entry. An unknown tokenStrategy name such as "foo" falls back to DEFAULT_TOKEN_STRATEGY.
    // Nested telemetry, log, cache and integration blocks are kept as JSON text, and rawJson keeps
    // the whole body.
    Config(
        accountId = json.optStringOrNull("accountId"),
        accountName = json.optStringOrNull("accountName"),
        country = json.optStringOrNull("country"),
        configPayload = json.optString("configPayload"),
        auctionEndpointUrl = json.optString("auctionEndpointUrl"),
        arbiterEndpointUrl = json.optStringOrNull("arbiterEndpointUrl"),
        arbiterTimeoutMs = json.optLongOrNull("arbiterTimeoutMs"),
        neftaInitUrl = json.optStringOrNull("neftaInitUrl"),
        sdkInitEndpointUrl = json.optStringOrNull("sdkInitEndpointUrl"),
        sdkBidReqEndpointUrl = json.optStringOrNull("sdkBidReqEndpointUrl"),
        sdkLoadSuccessEndpointUrl = json.optStringOrNull("sdkLoadSuccessEndpointUrl"),
        sdkLossEndpointUrl = json.optStringOrNull("sdkLossEndpointUrl"),
        sdkOrchestrationStartEndpointUrl = json.optStringOrNull("sdkOrchestrationStartEndpointUrl"),
        sdkMediatorAttemptEndpointUrl = json.optStringOrNull("sdkMediatorAttemptEndpointUrl"),
        sdkOrchestratorSelectionEndpointUrl = json.optStringOrNull("sdkOrchestratorSelectionEndpointUrl"),
        sdkImpressionEndpointUrl = json.optStringOrNull("sdkImpressionEndpointUrl"),
        sdkClickEndpointUrl = json.optStringOrNull("sdkClickEndpointUrl"),
        sdkRewardEndpointUrl = json.optStringOrNull("sdkRewardEndpointUrl"),
        sdkAdRevenueEndpointUrl = json.optStringOrNull("sdkAdRevenueEndpointUrl"),
        sdkGamAuctionResultEndpointUrl = json.optStringOrNull("sdkGamAuctionResultEndpointUrl"),
        sdkErrorEndpointUrl = json.optStringOrNull("sdkErrorEndpointUrl"),
        sdkMetricsEndpointUrl = json.optStringOrNull("sdkMetricsEndpointUrl"),
        sdkCrashEndpointUrl = json.optStringOrNull("sdkCrashEndpointUrl"),
        sdkLogEndpointUrl = json.optStringOrNull("sdkLogEndpointUrl"),
        bidders = json.optJSONArray("bidders").objects().mapNotNull { parseBidder(it) }.toMap(),
        adUnits = json.optJSONArray("adUnits").objects().mapNotNull(::parseAdUnit).associateBy { it.id },
        metrics = parseMetrics(json.optJSONObject("metrics")),
        deviceConfig = parseDeviceConfig(json.optJSONObject("deviceConfig")),
        remoteLogConfig = json.optJSONObject("remoteLogConfig")?.toString(),
        telemetryMetricsConfig = json.optJSONObject("telemetryMetricsConfig")?.toString(),
        telemetryEventsConfig = json.optJSONObject("telemetryEventsConfig")?.toString(),
        telemetryLogsConfig = json.optJSONObject("telemetryLogsConfig")?.toString(),
        adCacheConfig = json.optJSONObject("adCacheConfig")?.toString(),
        integrations = json.optJSONObject("integrations")?.toString(),
        mediators = json.optJSONArray("mediators").strings(),
        tokenStrategy = json.optStringOrNull("tokenStrategy")
            ?.let { s -> TokenStrategy.entries.firstOrNull { it.name == s } } ?: DEFAULT_TOKEN_STRATEGY,
        tokenPrefetchEnabled = json.optBoolean("tokenPrefetchEnabled", DEFAULT_TOKEN_PREFETCH_ENABLED),
        tokenRefillEnabled = json.optBoolean("tokenRefillEnabled", DEFAULT_TOKEN_REFILL_ENABLED),
        showRecoveryEnabled = json.optBoolean("showRecoveryEnabled", DEFAULT_SHOW_RECOVERY_ENABLED),
        showRecoveryTimeoutMs = json.optInt("showRecoveryTimeoutMs", SHOW_RECOVERY_NO_TIME_LIMIT_MS),
        rewardOnGrantEnabled = json.optBoolean("rewardOnGrantEnabled", DEFAULT_REWARD_ON_GRANT_ENABLED),
        inSessionConfigApplyEnabled = json.optBoolean("inSessionConfigApplyEnabled", false),
        serverTimeMs = json.optLongOrNull("serverTimeMs"),
        rawJson = body,
        configRevision = ConfigRevision.fromJson(json.optJSONObject("configRevision")),
    ).toSuccess()
} catch (e: Exception) {
    // Any exception thrown while building the Config, not just bad JSON, ends here with its
    // message and cause.
    CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure("Config unparseable: ${e.message}", e)
}

private fun parseBidder(json: JSONObject): Pair<AdNetwork, Config.Bidder>? {
    val name = json.optString("network")
    // A name that fromNetworkName maps to Unknown yields null, and mapNotNull drops that bidder.
    val network = AdNetwork.fromNetworkName(name).takeIf { it != AdNetwork.Unknown } ?: return null
    val initData = Bundle()
    // Each initData value is stored with toString, so 5 becomes "5" and a nested object becomes
    // its JSON text.
    json.optJSONObject("initData")?.let { data ->
        data.keys().forEach { key -> initData.putString(key, data.get(key).toString()) }
    }
    // The bidder's name comes from network.networkName, not from the raw string in the body.
    return network to Config.Bidder(network.networkName, initData)
}

private fun parseAdUnit(json: JSONObject): Config.AdUnit? {
    // A missing or blank id drops the whole ad unit, through the non-local return inside ifBlank.
    val id = json.optString("id").ifBlank { return null }
    val name = json.optString("name", id)
    val timeout = json.optInt("bidResponseTimeoutMs", DEFAULT_BID_RESPONSE_TIMEOUT_MS)
    val loadTimeout = json.optLong("adapterLoadTimeoutMs", DEFAULT_ADAPTER_LOAD_TIMEOUT_MS)
    // The fallback timeout defaults to the load timeout: with adapterLoadTimeoutMs 3000 and no
    // adLoadFallbackTimeoutMs, the fallback is 3000.
    val fallback = json.optLong("adLoadFallbackTimeoutMs", loadTimeout)
    // A missing loadPlan gives null, which is kept apart from an empty plan.
    val plan = json.optJSONArray("loadPlan")?.strings()?.let(Config::LoadPlan)
    val arbiter = json.optBoolean("arbiterEnabled", false)
    val postBid = json.optBoolean("postBidEnabled", false)
    // toInt keeps only the low 32 bits of a value beyond Int range.
    val maxLoads = json.optLongOrNull("maxConcurrentLoads")?.toInt()
    // Type names are matched after uppercasing, so "banner" counts. Any other type yields null,
    // and the unit is dropped.
    return when (json.optString("type").uppercase()) {
        "INTERSTITIAL" -> Config.AdUnit.Interstitial(id, name, timeout, loadTimeout, fallback, plan, arbiter, postBid, maxLoads)
        "REWARDED" -> {
            // A missing reward object gives an empty label and an amount of 0.
            val reward = json.optJSONObject("reward")
            Config.AdUnit.Rewarded(
                id, name, CloudXReward(reward?.optString("label").orEmpty(), reward?.optInt("amount") ?: 0),
                timeout, loadTimeout, fallback, plan, arbiter, postBid, maxLoads,
            )
        }
        "APP_OPEN" -> Config.AdUnit.AppOpen(id, name, timeout, loadTimeout, fallback, plan, arbiter, postBid, maxLoads)
        "BANNER", "MREC" -> Config.AdUnit.AdView(
            id, name, json.optString("type").equals("MREC", true),
            json.optLong("refreshRateMs", DEFAULT_REFRESH_RATE_MS), json.optBoolean("autoRefreshDisabled", false),
            timeout, loadTimeout, fallback, plan, arbiter, postBid, maxLoads,
        )
        "NATIVE" -> Config.AdUnit.Native(id, name, timeout, loadTimeout, fallback, plan, arbiter, postBid, maxLoads)
        else -> null
    }
}

/**
 * A missing block gives the defaults. A metric whose entry is not an object, or has no sampleRate,
 * samples at 1.0: {"metrics":{"a":{}}} gives a with 1.0.
 */
private fun parseMetrics(json: JSONObject?): TelemetryMetricsConfig {
    if (json == null) return TelemetryMetricsConfig()
    val defaults = TelemetryMetricsConfig()
    val metrics = json.optJSONObject("metrics")?.let { m ->
        m.keys().asSequence().associateWith { TelemetryMetricConfig(m.optJSONObject(it)?.optDouble("sampleRate", 1.0) ?: 1.0) }
    } ?: emptyMap()
    return TelemetryMetricsConfig(
        sampleRate = json.optDouble("sampleRate", defaults.sampleRate),
        maxQueueSize = json.optInt("maxQueueSize", defaults.maxQueueSize),
        sendIntervalSeconds = json.optInt("sendIntervalSeconds", defaults.sendIntervalSeconds),
        metrics = metrics,
    )
}

/**
 * Each absent flag keeps the value of a default DeviceConfig, so a partial block changes only the
 * keys it names.
 */
private fun parseDeviceConfig(json: JSONObject?): Config.DeviceConfig {
    val d = Config.DeviceConfig()
    if (json == null) return d
    return Config.DeviceConfig(
        test = json.optBoolean("test", d.test),
        debug = json.optBoolean("debug", d.debug),
        cachedInitEnabled = json.optBoolean("cachedInitEnabled", d.cachedInitEnabled),
        optimisticLoadingEnabled = json.optBoolean("optimisticLoadingEnabled", d.optimisticLoadingEnabled),
        refreshWhenHiddenEnabled = json.optBoolean("refreshWhenHiddenEnabled", d.refreshWhenHiddenEnabled),
        omidInlineVideoEnabled = json.optBoolean("omidInlineVideoEnabled", d.omidInlineVideoEnabled),
        inlineVideoMuteEnabled = json.optBoolean("inlineVideoMuteEnabled", d.inlineVideoMuteEnabled),
        maxConcurrentLoadsPerAdUnit = json.optLongOrNull("maxConcurrentLoadsPerAdUnit")?.toInt(),
    )
}

/**
 * isNull is true both for a missing key and for JSON null. An empty string is also turned into
 * null.
 */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).ifEmpty { null }

/**
 * The has check keeps an absent key null instead of 0. A present value that optLong cannot read as
 * a number still gives 0.
 */
private fun JSONObject.optLongOrNull(key: String): Long? = if (has(key) && !isNull(key)) optLong(key) else null

/**
 * Elements that are not objects are skipped, not failed on.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Empty strings are dropped. optString turns non-string elements into their text, so 3 becomes
 * "3".
 */
private fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optString(it).ifEmpty { null } }

/** What an auction response says of a fresh config: the `cloudx_config` envelope, if any. */
internal sealed class EnvelopeParse {
    /**
     * configJson is the inner config object as JSON text. revision is null when the envelope has
     * none, or has one without a version.
     */
    data class Present(val configJson: String, val revision: ConfigRevision?) : EnvelopeParse()
    data class Malformed(val reason: String) : EnvelopeParse()
    object Absent : EnvelopeParse()
}

/** Reads `{"cloudx_config": {"config": {...}, "revision": {...}}}` from an auction response body. */
internal fun parseConfigEnvelope(body: String): EnvelopeParse {
    // A body that is not a JSON object counts as Absent, not Malformed, since it carries no
    // envelope.
    val json = runCatching { JSONObject(body) }.getOrNull() ?: return EnvelopeParse.Absent
    if (!json.has("cloudx_config")) return EnvelopeParse.Absent
    // The key is present but its value is not an object, so the envelope is reported as broken
    // rather than absent.
    val envelope = json.optJSONObject("cloudx_config") ?: return EnvelopeParse.Malformed("envelope_not_object")
    // An envelope without a config object is malformed even when it carries a revision.
    val config = envelope.optJSONObject("config") ?: return EnvelopeParse.Malformed("config_missing")
    return EnvelopeParse.Present(config.toString(), ConfigRevision.fromJson(envelope.optJSONObject("revision")))
}
