package co.gartelor.internal

import co.gartelor.sdk.api.GartelorBackend

/**
 * Records [backend] as the active backend unless it already is one.
 * Yields `false` when nothing changed and `true` once the switch was stored;
 * a failed request or store update yields its failure.
 */
internal suspend fun switchBackend(
    oldValues: CachedStore,
    newGartelorConfig: ConfigStore2,
    backend: GartelorBackend,
): Result<Boolean> {
    val backendId = backendIdOf(backend)

    // No recorded backend means production.
    val recorded = oldValues.store.read().recordedBackend ?: backendIdOf(GartelorBackend.production)
    // With nothing recorded, switching to production returns false without sending a request.
    if (recorded == backendId) {
        return Result.success(false)
    }

    // The store is written only after the request succeeds; a failed request leaves the recorded
    // backend unchanged.
    return newGartelorConfig.send(SwitchRequest)
        .mapCatching { _ -> oldValues.update { it.copy(recordedBackend = backendId) } }
        .map { true }
}
