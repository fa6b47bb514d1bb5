/*
 * Sorts Config fields into live and cold groups when a newer config is compared with the one in
 * use. diff reads each live field through its accessor, drops the metadata keys and keeps those
 * that ConfigEquality.deepEquals finds changed. It then collects cold changes from the COLD
 * accessors, from bidder additions, from bidder initData and from the deviceConfig test and debug
 * flags. pinCold builds the config to apply by copying the current config's cold values onto the
 * candidate.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork

/**
 * Apply-time field resolver (live/cold). [diff] returns a [ConfigDiff] with the changed
 * live fields and the cold changes.
 */
internal object ConfigFieldPolicy {

    /**
     * Path labels for field changes; diff writes these same strings as literals, so a label
     * changed here alone would stop matching.
     */
    const val AD_UNITS_CACHE_TTL_MS = "adUnits.cacheTtlMs"
    const val BIDDERS_ADDED = "bidders.added"
    const val BIDDERS_INIT_DATA = "bidders.initData"
    const val DEVICE_CONFIG_DEBUG = "deviceConfig.debug"
    const val DEVICE_CONFIG_TEST = "deviceConfig.test"

    // Live fields with the accessors used for diffing.
    val LIVE: Map<String, (Config) -> Any?> = mapOf(
        "accountName" to Config::accountName,
        "country" to Config::country,
        "configPayload" to Config::configPayload,
        "auctionEndpointUrl" to Config::auctionEndpointUrl,
        "arbiterEndpointUrl" to Config::arbiterEndpointUrl,
        "arbiterTimeoutMs" to Config::arbiterTimeoutMs,
        "neftaInitUrl" to Config::neftaInitUrl,
        "sdkInitEndpointUrl" to Config::sdkInitEndpointUrl,
        "sdkBidReqEndpointUrl" to Config::sdkBidReqEndpointUrl,
        "sdkLoadSuccessEndpointUrl" to Config::sdkLoadSuccessEndpointUrl,
        "sdkLossEndpointUrl" to Config::sdkLossEndpointUrl,
        "sdkOrchestrationStartEndpointUrl" to Config::sdkOrchestrationStartEndpointUrl,
        "sdkMediatorAttemptEndpointUrl" to Config::sdkMediatorAttemptEndpointUrl,
        "sdkOrchestratorSelectionEndpointUrl" to Config::sdkOrchestratorSelectionEndpointUrl,
        "sdkImpressionEndpointUrl" to Config::sdkImpressionEndpointUrl,
        "sdkClickEndpointUrl" to Config::sdkClickEndpointUrl,
        "sdkRewardEndpointUrl" to Config::sdkRewardEndpointUrl,
        "sdkAdRevenueEndpointUrl" to Config::sdkAdRevenueEndpointUrl,
        "sdkGamAuctionResultEndpointUrl" to Config::sdkGamAuctionResultEndpointUrl,
        "sdkErrorEndpointUrl" to Config::sdkErrorEndpointUrl,
        "sdkMetricsEndpointUrl" to Config::sdkMetricsEndpointUrl,
        "sdkCrashEndpointUrl" to Config::sdkCrashEndpointUrl,
        "sdkLogEndpointUrl" to Config::sdkLogEndpointUrl,
        "bidders" to { c: Config -> c.bidders.mapValues { (_, b) -> b.hotView() } },
        "adUnits" to Config::adUnits,
        "metrics" to Config::metrics,
        "deviceConfig" to { c: Config -> c.deviceConfig.copy(test = false, debug = false) },
        "remoteLogConfig" to Config::remoteLogConfig,
        "telemetryMetricsConfig" to Config::telemetryMetricsConfig,
        "telemetryEventsConfig" to Config::telemetryEventsConfig,
        "telemetryLogsConfig" to Config::telemetryLogsConfig,
        "adCacheConfig" to Config::adCacheConfig,
        "integrations" to Config::integrations,
        "tokenPrefetchEnabled" to Config::tokenPrefetchEnabled,
        "tokenRefillEnabled" to Config::tokenRefillEnabled,
        "showRecoveryEnabled" to Config::showRecoveryEnabled,
        "showRecoveryTimeoutMs" to Config::showRecoveryTimeoutMs,
        "inSessionConfigApplyEnabled" to Config::inSessionConfigApplyEnabled,
        "serverTimeMs" to Config::serverTimeMs,
        "rawJson" to Config::rawJson,
        "configRevision" to Config::configRevision,
    )

    // Metadata fields: excluded from the live diff.
    val METADATA: Set<String> = setOf(
        "serverTimeMs",
        "rawJson",
        "configRevision",
    )

    // Cold fields: kept from the current config by [pinCold].
    val COLD: Map<String, (Config) -> Any?> = mapOf(
        "accountId" to Config::accountId,
        "mediators" to Config::mediators,
        "rewardOnGrantEnabled" to Config::rewardOnGrantEnabled,
    )

    // Cold sub-path on Bidder.
    val BIDDER_COLD_FIELDS: Set<String> = setOf("initData")

    // Cold-field diff labels beyond [COLD] keys.
    val COLD_PARTS: Set<String> = setOf(
        "bidders.added",
        "bidders.initData",
        "deviceConfig.test",
        "deviceConfig.debug",
    )

    // Field paths not reported as changes.
    val IGNORED: Set<String> = setOf(
        "adUnits.cacheTtlMs",
    )

    fun diff(old: Config, new: Config): ConfigDiff {
        val live = LIVE
        val metadata = METADATA

        // The live accessors hide the cold parts: "bidders" compares only hotView (the network
        // name), and "deviceConfig" blanks test and debug. So if only debug flips from false to
        // true, "deviceConfig" stays out of this list and "deviceConfig.debug" lands in the cold
        // one. Metadata keys are filtered first, so serverTimeMs, rawJson and configRevision never
        // count as live changes.
        val liveUpdates = live
            .filterKeys { it !in metadata }
            .filterValues { accessor ->
                !ConfigEquality.deepEquals(accessor(old), accessor(new))
            }
            .keys
            .sorted()

        val cold = mutableListOf<String>()

        for ((name, accessor) in COLD) {
            if (!ConfigEquality.deepEquals(accessor(old), accessor(new))) {
                cold += name
            }
        }

        val oldIds = old.bidders.keys
        val newIds = new.bidders.keys

        // Only added ids are cold; a removed bidder shows up just as the live "bidders" change.
        // With old {A} and new {A, B}, addedIds is {B}, which gives both "bidders.added" and live
        // "bidders".
        val addedIds = newIds - oldIds

        if (addedIds.isNotEmpty()) cold += "bidders.added"

        // Only bidders present in both configs are compared, and the loop stops at the first
        // initData mismatch, so the label is added at most once.
        for ((id, oldBidder) in old.bidders) {
            val newBidder = new.bidders[id] ?: continue
            if (!ConfigEquality.deepEquals(oldBidder.initData, newBidder.initData)) {
                cold += "bidders.initData"
                break
            }
        }

        if (old.deviceConfig.test != new.deviceConfig.test) cold += "deviceConfig.test"
        if (old.deviceConfig.debug != new.deviceConfig.debug) cold += "deviceConfig.debug"

        // Both lists are sorted, so the result does not depend on map iteration order.
        return ConfigDiff(liveUpdates, cold.sorted())
    }

    /** Returns [candidate] with [current]'s cold fields pinned onto it; a bidder's initData
     * falls back to [firstSeenInitData] when [current] has none. */
    fun pinCold(
        current: Config,
        candidate: Config,
        firstSeenInitData: Map<AdNetwork, Bundle> = emptyMap(),
    ): Config {
        // initData comes from the current bidder first, then from firstSeenInitData, and only then
        // from the candidate's own value. A bidder missing from both sources keeps its inbound
        // initData, and bidders absent from the candidate are dropped.
        val pinnedBidders: Map<AdNetwork, Config.Bidder> = candidate.bidders.mapValues { (id, inbound) ->
            val initData = current.bidders[id]?.initData ?: firstSeenInitData[id]
            if (initData != null) inbound.copy(initData = initData) else inbound
        }

        // Apart from test and debug, deviceConfig comes from the candidate; accountId, mediators
        // and rewardOnGrantEnabled are taken whole from current.
        return candidate.copy(
            accountId = current.accountId,
            bidders = pinnedBidders,
            mediators = current.mediators,
            deviceConfig = candidate.deviceConfig.copy(
                test = current.deviceConfig.test,
                debug = current.deviceConfig.debug,
            ),
            rewardOnGrantEnabled = current.rewardOnGrantEnabled,
        )
    }
}
