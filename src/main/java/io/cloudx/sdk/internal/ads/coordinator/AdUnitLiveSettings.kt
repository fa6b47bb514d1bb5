package io.cloudx.sdk.internal.ads.coordinator

import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import org.json.JSONObject

/** An ad unit's settings as they stand now: its warm cache, load cap, preload and show limits. */
internal data class AdUnitLiveSettings(
    val cacheEnabled: Boolean,
    val maxConcurrentLoads: Int,
    val preloadConfig: PreloadConfig,
    val showConfirmationTimeoutMs: Long,
    val showStallTimeoutMs: Long,
    val expiredAdReloadEnabled: Boolean = true,
    val showRecoveryEnabled: Boolean = false,
    val showRecoveryTimeoutMs: Long = -1L,
) {
    companion object {
        /** Settings that never change. */
        fun fixed(
            cacheEnabled: () -> Boolean,
            maxConcurrentLoads: Int,
            preload: PreloadConfig,
            showConfirmationTimeoutMs: Long,
            showStallTimeoutMs: Long,
        ): () -> AdUnitLiveSettings = {
            AdUnitLiveSettings(cacheEnabled(), maxConcurrentLoads, preload, showConfirmationTimeoutMs, showStallTimeoutMs)
        }

        /** The warm-cache switch of [reader], read anew each time. */
        fun cacheGate(reader: () -> AdUnitLiveSettings): () -> Boolean = { reader().cacheEnabled }

        /**
         * Reads [adUnit]'s settings from the current config on every call. The warm cache is on
         * when the format allows several ads in sequence ([multiAdSequencedEnabled]), the config's
         * `adCacheConfig` turns it on, and the publisher's request extras target no one.
         */
        fun reader(
            configStore: ConfigStore,
            adUnit: Config.AdUnit,
            multiAdSequencedEnabled: Boolean = true,
            preloadEnabled: Boolean = true,
            pubBidRequestExtrasProvider: (() -> Map<String, Any?>)? = null,
        ): () -> AdUnitLiveSettings = {
            val config = configStore.current.config
            val unit = config.adUnits[adUnit.id] ?: adUnit
            val cache = config.adCacheConfig?.let { runCatching { JSONObject(it) }.getOrNull() }
            val targeted = pubBidRequestExtrasProvider?.invoke()?.let(::carriesPublisherTargeting) == true
            val preload = cache?.optJSONObject("preload")
            AdUnitLiveSettings(
                cacheEnabled = multiAdSequencedEnabled && cache?.optBoolean("enabled") == true && !targeted,
                maxConcurrentLoads = config.resolveMaxConcurrentLoads(unit),
                preloadConfig = PreloadConfig(
                    enabled = preloadEnabled && preload?.optBoolean("enabled") == true,
                    reloadOnImpression = preload?.optBoolean("reloadOnImpression") == true,
                    targetFills = preload?.optInt("targetFills", 1) ?: 0,
                    anyNetworkImpression = preload?.optBoolean("anyNetworkImpression") == true,
                ),
                showConfirmationTimeoutMs = cache?.optLong("showConfirmationTimeoutMs")?.takeIf { it > 0 }
                    ?: DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS.toLong(),
                showStallTimeoutMs = cache?.optLong("showStallTimeoutMs") ?: 0L,
                expiredAdReloadEnabled = cache?.optBoolean("expiredAdReloadEnabled", true) ?: true,
                showRecoveryEnabled = config.showRecoveryEnabled,
                showRecoveryTimeoutMs = config.showRecoveryTimeoutMs.toLong(),
            )
        }
    }
}
