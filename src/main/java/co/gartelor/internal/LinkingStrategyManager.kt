package co.gartelor.internal

import co.gartelor.sdk.api.GartelorFeature
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.info
import co.gartelor.sdk.api.warning

/**
 * Fetches the remote linking config and stores its strategy in the cached preferences.
 */
internal class LinkingStrategyManager(
    private val config: HttpRequester,
    private val linkingService: CachedStore,
    private val logger: GartelorLogger,
    private val clientId: String,
    private val deviceId: String,
    private val features: Set<GartelorFeature>,
    private val locale: String,
) {
    suspend fun persistLinkingStrategy(): Result<RemoteConfigResponse> {
        val result = suspendRunCatching {
            config.buildLinkingConfig(clientId, deviceId)
        }
        // A failed fetch is returned as it is, and the stored strategy is not touched.
        val remoteConfig = result.getOrElse { return result }
        // A failed write keeps the previously stored strategy; the fetched config is returned either way
        linkingService.load { preferences ->
            preferences.copy(linkingStrategy = remoteConfig.linkingStrategy)
        }.onSuccess {
            // Logged only after the write succeeds.
            info(logger, "Gartelor.Network", "Linking strategy set to: ${remoteConfig.linkingStrategy}")
        }.onFailure {
            warning(logger, "Gartelor.Network", "Failed to persist linking strategy, keeping the stored one: $it")
        }
        // The caller gets the fetched config even if storing it failed.
        return result
    }

    /**
     * Reads the stored strategy only. It is not fetched again.
     */
    suspend fun fetchLinkStatus(): LinkingStatus = linkingService.store.preferences().linkingStrategy
}
