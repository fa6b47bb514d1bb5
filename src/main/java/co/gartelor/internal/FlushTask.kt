package co.gartelor.internal

import co.gartelor.sdk.api.error
import co.gartelor.sdk.api.verbose
import java.util.concurrent.CancellationException

internal class FlushTask(private val owner: co.gartelor.internal.SdkCore) {
    internal suspend fun run() {
        try {
            val tracker = owner.eventTracker
            verbose(tracker.logger, "Gartelor.Tracking", "Flush requested")
            tracker.flush("timer")
        } catch (e: CancellationException) {
            throw e
        } catch (e: kotlin.Exception) {
            error(owner.logger, "Gartelor.Lifecycle", "Background flush failed: " + e)
        }
    }

}
