package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.api.error

/**
 * Logs lifecycle errors under the Gartelor.Lifecycle tag, and can be passed directly as an error
 * callback.
 */
object LifecycleErrorLogger : (GartelorError) -> Unit {
    override fun invoke(error: GartelorError) {
        logError(error)
    }

    fun logError(e: GartelorError) {
        Gartelor.logger.error("Gartelor.Lifecycle", "Error: $e")
    }
}
