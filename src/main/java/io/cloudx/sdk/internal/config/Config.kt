package io.cloudx.sdk.internal.config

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
