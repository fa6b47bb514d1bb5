package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig

/**
 * In milliseconds, so 30 s. It is an Int, as is DEFAULT_BID_RESPONSE_TIMEOUT_MS, while the
 * token-age and extras timeouts are Long. Kotlin does not widen Int to Long implicitly, so mixing
 * them needs a conversion.
 */
internal const val DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS = 30_000

// Ceiling for reloads of expired ads.
internal const val MAX_EXPIRED_AD_RELOAD_RETRIES = 6

// Fallback when the per-unit and deviceConfig values are not positive.
internal const val DEFAULT_MAX_CONCURRENT_LOADS = 2

// Default: false.
internal const val DEFAULT_TOKEN_PREFETCH_ENABLED = false

// Default: false.
internal const val DEFAULT_TOKEN_REFILL_ENABLED = false

// Default: false.
internal const val DEFAULT_SHOW_RECOVERY_ENABLED = false

// Sentinel showRecoveryTimeoutMs: no time limit.
internal const val SHOW_RECOVERY_NO_TIME_LIMIT_MS = -1

// Default: false.
internal const val DEFAULT_REWARD_ON_GRANT_ENABLED = false

/** Per-ad-unit arbiter gate. Requires both per-unit enable and non-blank configured endpoint. */
internal fun Config.isArbiterEnabledFor(adUnit: Config.AdUnit): Boolean =
    adUnit.arbiterEnabled && !arbiterEndpointUrl.isNullOrBlank()

/**
 * Per-ad-Unit post-bid gate. Requires both the per-unit enable flag
 * AND a configured + non-blank `sdkAdRevenueEndpointUrl`.
 */
internal fun Config.isPostBidEnabledFor(adUnit: Config.AdUnit): Boolean =
    adUnit.postBidEnabled && !sdkAdRevenueEndpointUrl.isNullOrBlank()

// Priority: per-unit > device fallback > default; non-positive values are skipped.
internal fun Config.resolveMaxConcurrentLoads(adUnit: Config.AdUnit): Int =
    adUnit.maxConcurrentLoads?.takeIf { it > 0 }
        ?: deviceConfig.maxConcurrentLoadsPerAdUnit?.takeIf { it > 0 }
        ?: DEFAULT_MAX_CONCURRENT_LOADS

/** Auction-token freshness ceiling (5 min). */
internal const val DEFAULT_TOKEN_MAX_AGE_MS = 300_000L

/**
 * Default timeout for awaiting the bid response.
 */
internal const val DEFAULT_BID_RESPONSE_TIMEOUT_MS = 10000

/**
 * Default bid-time sync wait for device request extras.
 */
internal const val DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS = 1_000L

/**
 * Declared val, not const, because const val allows only primitives and String, and an enum entry
 * is neither.
 */
internal val DEFAULT_TOKEN_STRATEGY = TokenStrategy.AFTER_INIT

/** When bid tokens are collected from the adapters. */
internal enum class TokenStrategy { AFTER_INIT, ON_DEMAND }

/** The SDK's config as the init server sends it; [rawJson] is the body it was parsed from. */
internal data class Config(
    val accountId: String? = null,
    val accountName: String? = null,
    val country: String? = null,
    /** The config's telemetry payload, sent back with each metric. */
    val configPayload: String = "",
    val auctionEndpointUrl: String = "",
    val arbiterEndpointUrl: String? = null,
    val arbiterTimeoutMs: Long? = null,
    val neftaInitUrl: String? = null,
    val sdkInitEndpointUrl: String? = null,
    val sdkBidReqEndpointUrl: String? = null,
    val sdkLoadSuccessEndpointUrl: String? = null,
    val sdkLossEndpointUrl: String? = null,
    val sdkOrchestrationStartEndpointUrl: String? = null,
    val sdkMediatorAttemptEndpointUrl: String? = null,
    val sdkOrchestratorSelectionEndpointUrl: String? = null,
    val sdkImpressionEndpointUrl: String? = null,
    val sdkClickEndpointUrl: String? = null,
    val sdkRewardEndpointUrl: String? = null,
    val sdkAdRevenueEndpointUrl: String? = null,
    val sdkGamAuctionResultEndpointUrl: String? = null,
    val sdkErrorEndpointUrl: String? = null,
    val sdkMetricsEndpointUrl: String? = null,
    val sdkCrashEndpointUrl: String? = null,
    val sdkLogEndpointUrl: String? = null,
    val bidders: Map<AdNetwork, Bidder> = emptyMap(),
    val adUnits: Map<String, AdUnit> = emptyMap(),
    val metrics: TelemetryMetricsConfig = TelemetryMetricsConfig(),
    val deviceConfig: DeviceConfig = DeviceConfig(),
    // Sections that are only compared between configs, kept as their JSON text.
    val remoteLogConfig: String? = null,
    val telemetryMetricsConfig: String? = null,
    val telemetryEventsConfig: String? = null,
    val telemetryLogsConfig: String? = null,
    val adCacheConfig: String? = null,
    val integrations: String? = null,
    val mediators: List<String> = emptyList(),
    val tokenStrategy: TokenStrategy = DEFAULT_TOKEN_STRATEGY,
    val tokenPrefetchEnabled: Boolean = DEFAULT_TOKEN_PREFETCH_ENABLED,
    val tokenRefillEnabled: Boolean = DEFAULT_TOKEN_REFILL_ENABLED,
    val showRecoveryEnabled: Boolean = DEFAULT_SHOW_RECOVERY_ENABLED,
    val showRecoveryTimeoutMs: Int = SHOW_RECOVERY_NO_TIME_LIMIT_MS,
    val rewardOnGrantEnabled: Boolean = DEFAULT_REWARD_ON_GRANT_ENABLED,
    val inSessionConfigApplyEnabled: Boolean = false,
    val serverTimeMs: Long? = null,
    val rawJson: String? = null,
    val configRevision: ConfigRevision? = null,
) {
    /** A network the server bids for; [initData] is what its adapter is initialized with. */
    data class Bidder(val networkName: String, val initData: Bundle) {
        /** The bidder as compared live: all but the cold [initData]. */
        fun hotView(): Any = networkName
    }

    data class DeviceConfig(
        val test: Boolean = false,
        val debug: Boolean = false,
        val cachedInitEnabled: Boolean = true,
        val optimisticLoadingEnabled: Boolean = false,
        val refreshWhenHiddenEnabled: Boolean = false,
        val omidInlineVideoEnabled: Boolean = false,
        val inlineVideoMuteEnabled: Boolean = true,
        val maxConcurrentLoadsPerAdUnit: Int? = null,
    )

    /** The steps an ad unit's load goes through, in order ("CLOUDX_AUCTION", "EXTERNAL_MEDIATOR"). */
    data class LoadPlan(val steps: List<String>)

    sealed class AdUnit {
        abstract val id: String
        abstract val name: String
        abstract val bidResponseTimeoutMillis: Int
        abstract val adapterLoadTimeoutMillis: Long
        abstract val adLoadFallbackTimeoutMillis: Long
        abstract val loadPlan: LoadPlan?
        abstract val arbiterEnabled: Boolean
        abstract val postBidEnabled: Boolean
        abstract val maxConcurrentLoads: Int?

        data class Interstitial(
            override val id: String, override val name: String,
            override val bidResponseTimeoutMillis: Int = DEFAULT_BID_RESPONSE_TIMEOUT_MS,
            override val adapterLoadTimeoutMillis: Long = DEFAULT_ADAPTER_LOAD_TIMEOUT_MS,
            override val adLoadFallbackTimeoutMillis: Long = DEFAULT_ADAPTER_LOAD_TIMEOUT_MS,
            override val loadPlan: LoadPlan? = null, override val arbiterEnabled: Boolean = false,
            override val postBidEnabled: Boolean = false, override val maxConcurrentLoads: Int? = null,
        ) : AdUnit()

        data class Rewarded(
            override val id: String, override val name: String,
            val reward: CloudXReward,
            override val bidResponseTimeoutMillis: Int = DEFAULT_BID_RESPONSE_TIMEOUT_MS,
            override val adapterLoadTimeoutMillis: Long = DEFAULT_ADAPTER_LOAD_TIMEOUT_MS,
            override val adLoadFallbackTimeoutMillis: Long = DEFAULT_ADAPTER_LOAD_TIMEOUT_MS,
            override val loadPlan: LoadPlan? = null, override val arbiterEnabled: Boolean = false,
            override val postBidEnabled: Boolean = false, override val maxConcurrentLoads: Int? = null,
        ) : AdUnit()

        data class AppOpen(
            override val id: String, override val name: String,
            override val bidResponseTimeoutMillis: Int = DEFAULT_BID_RESPONSE_TIMEOUT_MS,
            override val adapterLoadTimeoutMillis: Long = DEFAULT_ADAPTER_LOAD_TIMEOUT_MS,
            override val adLoadFallbackTimeoutMillis: Long = DEFAULT_ADAPTER_LOAD_TIMEOUT_MS,
            override val loadPlan: LoadPlan? = null, override val arbiterEnabled: Boolean = false,
            override val postBidEnabled: Boolean = false, override val maxConcurrentLoads: Int? = null,
        ) : AdUnit()

        /** A banner or MREC unit ([isMrec]). */
        data class AdView(
            override val id: String, override val name: String,
            val isMrec: Boolean = false,
            val refreshRateMillis: Long = DEFAULT_REFRESH_RATE_MS,
            val autoRefreshDisabled: Boolean = false,
            override val bidResponseTimeoutMillis: Int = DEFAULT_BID_RESPONSE_TIMEOUT_MS,
            override val adapterLoadTimeoutMillis: Long = DEFAULT_ADAPTER_LOAD_TIMEOUT_MS,
            override val adLoadFallbackTimeoutMillis: Long = DEFAULT_ADAPTER_LOAD_TIMEOUT_MS,
            override val loadPlan: LoadPlan? = null, override val arbiterEnabled: Boolean = false,
            override val postBidEnabled: Boolean = false, override val maxConcurrentLoads: Int? = null,
        ) : AdUnit()

        data class Native(
            override val id: String, override val name: String,
            override val bidResponseTimeoutMillis: Int = DEFAULT_BID_RESPONSE_TIMEOUT_MS,
            override val adapterLoadTimeoutMillis: Long = DEFAULT_ADAPTER_LOAD_TIMEOUT_MS,
            override val adLoadFallbackTimeoutMillis: Long = DEFAULT_ADAPTER_LOAD_TIMEOUT_MS,
            override val loadPlan: LoadPlan? = null, override val arbiterEnabled: Boolean = false,
            override val postBidEnabled: Boolean = false, override val maxConcurrentLoads: Int? = null,
        ) : AdUnit()
    }
}

/** Default wait for an adapter's load. */
internal const val DEFAULT_ADAPTER_LOAD_TIMEOUT_MS = 10_000L

/** Default banner refresh interval. */
internal const val DEFAULT_REFRESH_RATE_MS = 30_000L
