package co.gartelor.internal

import co.gartelor.sdk.api.GartelorBackend

/**
 * Records [backend] as the active backend unless it already is one.
 * Yields `false` when nothing changed and `true` once the switch was stored;
 * a failed request or store update yields its failure.
 */
internal suspend fun switchBackend(
    preferencesStore: CachedStore,
    trackingEventsStore: TrackingEventsStore,
    backend: GartelorBackend,
): Result<Boolean> {
    val backendId = environmentName(backend)

    // No recorded backend means production.
    val recorded = preferencesStore.store.readInBackground().lastBackend ?: environmentName(GartelorBackend.production)
    // With nothing recorded, switching to production returns false without sending a request.
    if (recorded == backendId) {
        return Result.success(false)
    }

    // The store is written only after the request succeeds; a failed request leaves the recorded
    // backend unchanged.
    return trackingEventsStore.read(EmptyListLambda)
        .mapCatching { _ -> preferencesStore.load(preferencesUpdate(backendId)).getOrThrow() }
        .map { true }
}
