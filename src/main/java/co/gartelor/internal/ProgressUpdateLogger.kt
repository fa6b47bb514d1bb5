/*
 * Progress callback that writes one debug log line under the Gartelor.Poll tag for each update it
 * receives.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorProgress
import co.gartelor.sdk.api.debug

internal object ProgressUpdateLogger : (GartelorProgress?) -> Unit {
    override fun invoke(progress: GartelorProgress?) {
        logProgress(progress)
    }

    fun logProgress(progress: GartelorProgress?) {
        // A null progress is logged as cleared instead of by id.
        Gartelor.logger.debug("Gartelor.Poll", "Progress updated: ${progress?.id ?: "cleared"}")
    }
}
