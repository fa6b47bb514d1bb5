package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorProgress

/**
 * Dispatch a progress update to the consumer's onProgressUpdated callback.
 */
internal class ProgressNotifier(private val progress: GartelorProgress?) : () -> Unit {
    override fun invoke() {
        // The callback is read on each invoke, so a replaced handler is the one called.
        Gartelor.onProgressUpdated.invoke(progress)
    }
}
