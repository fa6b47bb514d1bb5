package io.cloudx.sdk.internal.initialization

import kotlin.math.roundToLong
import kotlin.random.Random

/**
 * Delay before the next declined config-fetch retry: 2 s for the first three failures,
 * rising to 60 s.
 */
internal object InitRetrySchedule {

    /**
     * Indexes 0 to 6 read the table, so index 3 gives 5 s. Index 7 and up, and any negative index,
     * give MAX_DELAY_MS.
     */
    private val delaysMs = longArrayOf(2_000, 2_000, 2_000, 5_000, 10_000, 20_000, 40_000)
    private const val MAX_DELAY_MS = 60_000L

    /** Symmetric jitter: ±20% — "exponential backoff with jitter". */
    const val JITTER = 0.2

    /** Upper bound on a server-requested Retry-After delay. */
    const val MAX_RETRY_AFTER_MS = 300_000L

    /** Base delay in millis before retry number [failureIndex]; beyond the table, [MAX_DELAY_MS]. */
    fun baseDelayMs(failureIndex: Int): Long =
        delaysMs.getOrNull(failureIndex) ?: MAX_DELAY_MS

    /**
     * Jittered delay before retry number [failureIndex]. [random] is injectable so the
     * jitter bounds are testable deterministically.
     */
    fun delayMs(failureIndex: Int, random: () -> Double = { Random.nextDouble() }): Long {
        val base = baseDelayMs(failureIndex)
        // random() ∈ [0, 1) → factor ∈ [1-JITTER, 1+JITTER).
        val factor = random() * 0.4 + 0.8
        // For base 5000, random 0 gives 4000 and random 0.5 gives 5000. Results stay below 6000.
        return (base * factor).roundToLong()
    }
}
