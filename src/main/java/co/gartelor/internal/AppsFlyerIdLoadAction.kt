package co.gartelor.internal

import android.content.Context

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the AppsFlyer ID on `Dispatchers.IO` when AppsFlyer is available; null otherwise.
 */
internal suspend fun AttributionSdkClasses.loadAppsFlyerId(context: Context): String? {
    // When appsFlyerLazy is false, the method returns null without touching Dispatchers.IO.
    if (!appsFlyerLazy.value) return null
    val label = "AppsFlyer ID"
    val read: suspend () -> String? = {
        injectedAppsFlyerAdapter(context = context)
            .get()
            .invokeConfigured<String>("getAppsFlyerUID")
    }
    return withContext(Dispatchers.IO) {
        try {
            read()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure is wrapped with the message "AppsFlyer ID unavailable", and the
            // original is kept as its cause.
            throw IllegalStateException("$label unavailable", e)
        }
    }
}
