package co.gartelor.internal

import co.gartelor.sdk.api.error
import co.gartelor.sdk.api.verbose

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/**
 * Flushes pending tracking events on termination. A failed flush is logged,
 * never thrown; only cancellation escapes.
 */
internal class FlushOnTerminate(private val lifecycle: SdkCore) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val tracker = lifecycle.eventTracker
            tracker.logger.verbose("Gartelor.Tracking", "Flush requested")
            tracker.flush("timer")
        } catch (e: CancellationException) {
            throw e
        } catch (ex: Exception) {
            lifecycle.logger.error("Gartelor.Lifecycle", "Termination flush failed: $ex")
        }
    }
}
