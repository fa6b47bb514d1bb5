/*
 * Fetches a remote config by invoking BuildLinkConfigLambda with this manager, then writes its
 * linking strategy into the cached preferences. fetchLinkStatus later reads back whatever strategy
 * is stored.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorFeature
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.info
import co.gartelor.sdk.api.warning

internal class LinkingStrategyManager(
    internal val httpRequester: HttpRequester,
    private val preferencesStore: CachedStore,
    private val logger: GartelorLogger,
    internal val clientId: String,
    internal val deviceId: String,
    internal val features: Set<GartelorFeature>,
    internal val baseUrl: String,
) {
    suspend fun persistLinkingStrategy(): Result<RemoteConfigResponse> {
        val result = suspendRunCatching {
            // The cast to RemoteConfigResponse sits inside the catching block.
            BuildLinkConfigLambda(this)() as RemoteConfigResponse
        }
        // A failed fetch returns its failure unchanged and skips the store write entirely.
        val remoteConfig = result.getOrElse { return result }
        // A failed write keeps the previously stored strategy; the fetched config is returned either way
        preferencesStore.load { preferences ->
            preferences.copy(linkingStrategy = remoteConfig.linkingStrategy)
        }.onSuccess {
            logger.info("Gartelor.Network", "Linking strategy set to: ${remoteConfig.linkingStrategy}")
        }.onFailure {
            logger.warning("Gartelor.Network", "Failed to persist linking strategy, keeping the stored one: $it")
        }
        return result
    }

    /**
     * Returns the persisted strategy, which can predate the last fetch if that fetch or its write
     * failed.
     */
    suspend fun fetchLinkStatus(): String = preferencesStore.store.readInBackground().linkingStrategy
}
