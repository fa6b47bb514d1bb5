/*
 * Wraps a JsonFileStore of SdkPreferences, built with default SdkPreferences, a corrupt-file path,
 * LegacyPreferencesReaderRef and the logger, and exposes its updateWith as load, returning the
 * store's Result unchanged.
 */
package co.gartelor.internal

internal class CachedStore(file: java.io.File, corruptFile: java.io.File, logger: co.gartelor.sdk.api.GartelorLogger) {
    internal val store = JsonFileStore(file, SdkPreferences.serializer(), SdkPreferences(), corruptFile, LegacyPreferencesReaderRef, logger = logger)
    internal suspend fun load(function: (SdkPreferences) -> SdkPreferences): kotlin.Result<co.gartelor.internal.SdkPreferences> {
        return store.updateWith(function)
    }

}
