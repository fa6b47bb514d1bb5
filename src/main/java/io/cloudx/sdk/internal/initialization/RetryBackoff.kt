package io.cloudx.sdk.internal.initialization

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The re-init loop's wait: sleeps the declined-retry delay — jittered backoff, raised to at
 * least the server's Retry-After when one is given — unless a trigger retries first.
 * Single-consumer: only the active re-init loop waits on it.
 */
internal class RetryBackoff(
    private val triggers: RetryTriggers,
    private val delayForFailure: (Int) -> Long = { InitRetrySchedule.delayMs(it) },
) {

    // Only the single re-init loop coroutine calls awaitNextAttempt, so plain (non-
    // synchronized) counting is safe.
    private var failures = 0

    /** CONFLATED: a trigger fired while the loop is busy still wakes the next wait. */
    private val signal = Channel<Unit>(capacity = Channel.CONFLATED)

    /** Call on any retry trigger; cheap and safe from any thread. */
    fun retryNow() {
        // A conflated channel keeps at most one pending signal, so repeated calls collapse into
        // one wakeup.
        signal.trySend(Unit)
    }

    /**
     * Waits for the next attempt, raising the backoff delay to [retryAfterMs] (capped at
     * [InitRetrySchedule.MAX_RETRY_AFTER_MS]) when the declined response gave one. Arms the
     * triggers, then returns on whichever comes first — a trigger, or the delay elapsing. An
     * elapsed delay counts a failure (escalating the next delay); a trigger resets the count.
     * When timed retries are not allowed, an elapsed delay instead keeps waiting for a
     * trigger with no timeout.
     */
    suspend fun awaitNextAttempt(retryAfterMs: Long = 0) {
        triggers.start(::retryNow)
        val base = delayForFailure(failures)
        // A zero or negative Retry-After leaves the backoff unchanged. For example, base 2000 and
        // Retry-After 400000 wait 300000 ms.
        val ceiling = retryAfterMs.coerceAtMost(InitRetrySchedule.MAX_RETRY_AFTER_MS)
        val delayMs = maxOf(base, ceiling)
        // A signal left pending from before this wait returns at once, and receive yields a
        // non-null Unit.
        val triggered = withTimeoutOrNull(delayMs) {
            signal.receive()
        } != null
        val signaled = if (triggered) {
            true
        } else if (triggers.allowsTimedRetry()) {
            false
        } else {
            // Timed retries are ruled out: wait for a trigger signal without a timeout.
            signal.receive()
            true
        }
        // A trigger is not a failed attempt: fresh conditions should not punish the next
        // failure with a long delay.
        failures = if (signaled) 0 else failures + 1
    }

    /** Disarms the triggers and discards any pending signal (call with the loop). */
    fun stop() {
        triggers.stop()
        // Drains the one pending slot so a stale trigger cannot skip the next wait.
        signal.tryReceive()
    }
}
