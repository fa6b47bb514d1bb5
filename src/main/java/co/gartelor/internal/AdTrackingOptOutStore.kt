package co.gartelor.internal

import android.content.Context
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.info
import co.gartelor.sdk.api.warning
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps the ad-tracking opt-out flag: caches the device's current opt-out state in memory
 * and persists it when it differs from the stored value.
 */
internal class AdTrackingOptOutStore(private val dataStore: CachedStore) {
    /**
     * Written by persistOptOut and read by loadOptOut, possibly on different threads; volatile
     * makes the new value visible to readers.
     */
    @Volatile
    private var cachedOptOut: Boolean? = null

    /**
     * Returns the cached opt-out flag, falling back to the stored value when nothing has been
     * cached yet.
     */
    suspend fun loadOptOut(): Boolean =
        cachedOptOut ?: dataStore.store.readInBackground().isLimitAdTracking

    /**
     * Reads the device's current ad-tracking opt-out state on the IO dispatcher and persists it
     * when it differs from the stored value.
     */
    suspend fun persistOptOut(context: Context) {
        // If retrieval returns null, the function returns here, leaving both the cache and the
        // stored value untouched.
        val optOut = withContext(Dispatchers.IO) {
            GoogleAdIdBinder(
                context,
                BinderBooleanTransaction,
            )()
        } ?: return
        // Update the in-memory cache regardless of whether the persisted value changes.
        cachedOptOut = optOut
        // Skips the write when the stored value already matches.
        if (dataStore.store.readInBackground().isLimitAdTracking == optOut) return
        // A failed write is only logged, but the cache already holds the new value, so loadOptOut
        // still returns it.
        dataStore.load(LimitAdTrackingUpdate(limitAdTracking = optOut))
            .onSuccess {
                Gartelor.logger.info("Gartelor.Lifecycle", "Ad tracking opt-out flag updated: $optOut")
            }
            .onFailure { cause ->
                Gartelor.logger.warning("Gartelor.Lifecycle", "Failed to persist ad tracking opt-out flag: $cause")
            }
    }
}

/** Reads the stored ad-tracking opt-out: the store [IdentifierResolver] consults. */
internal typealias ContextLoader = AdTrackingOptOutStore
