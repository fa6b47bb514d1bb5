/*
 * Runs one flush of the owner's event tracker, tagged with a trigger that defaults to "timer",
 * after a verbose log line; any other exception is logged as an error instead of escaping.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.error
import co.gartelor.sdk.api.verbose
import java.util.concurrent.CancellationException

internal class FlushTask(private val owner: co.gartelor.internal.SdkCore) {
    internal suspend fun run(trigger: String = "timer") {
        try {
            val tracker = owner.eventTracker
            tracker.logger.verbose("Gartelor.Tracking", "Flush requested")
            tracker.flush(trigger)
        } catch (e: CancellationException) {
            // Cancellation is rethrown first so a cancelled coroutine still stops rather than
            // being reported as a failed flush.
            throw e
        } catch (e: kotlin.Exception) {
            owner.logger.error("Gartelor.Lifecycle", "Background flush failed: " + e)
        }
    }

}
