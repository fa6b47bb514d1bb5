package io.cloudx.sdk.internal.httpclient

/**
 * Tracks whether DNS for the SDK's hosts is considered filtered, and why.
 *
 * Attempts are ordered by the tokens handed out by [beginAttempt]; a result from an attempt
 * older than the newest recorded success can only strengthen an existing verdict, never clear it.
 * Thread-safe via [Synchronized].
 */
internal class DnsFilteredState {

    /** Whether a filtered verdict is currently held. */
    val isFiltered: Boolean
        get() = reason != null

    fun reason(): DnsFilteredReason? = reason

    /** Hands out the next attempt token. */
    @Synchronized
    fun beginAttempt(): Long {
        // Tokens start at 1 and only grow. Because lastSuccess starts at 0, the first token counts
        // as in order.
        nextAttempt += 1
        return nextAttempt
    }

    /**
     * Records a successful attempt.
     *
     * @param usedPinnedResolver whether the attempt resolved through the pinned resolver. A newer
     *        success without it clears the verdict; with it, [reason] is merged into the verdict.
     * @param reason the reason to merge when the pinned resolver was used.
     */
    @Synchronized
    fun recordSuccess(attempt: Long, usedPinnedResolver: Boolean, reason: DnsFilteredReason) {
        // Example: attempts 1 and 2 begin. Attempt 2 succeeds pinned and sets the verdict. Attempt
        // 1 then succeeds unpinned and, being older, is ignored instead of clearing it.
        if (attempt > lastSuccess) {
            lastSuccess = attempt
            if (!usedPinnedResolver) lastRecovery = attempt
            // A pinned success merges with the held reason, and an unpinned one clears it.
            this.reason = if (usedPinnedResolver) reason.strongest(this.reason) else null
        } else if (usedPinnedResolver && attempt > lastRecovery) {
            // Out of order: only strengthens a verdict that is still held.
            this.reason = this.reason?.let { reason.strongest(it) }
        }
    }

    /** A success over a normally resolved connection. */
    fun recordRecovery(attempt: Long) = recordSuccess(
        attempt,
        usedPinnedResolver = false,
        reason = DnsFilteredReason.ERROR,
    )

    /** Clears the verdict and makes every attempt begun so far stale. */
    @Synchronized
    fun reset() {
        reason = null
        // Example: with nextAttempt at 5, all three become 6. In-flight tokens 1 to 5 then fail
        // both comparisons in recordSuccess, and the next token is 7.
        val next = nextAttempt + 1
        nextAttempt = next
        lastSuccess = next
        lastRecovery = next
    }

    /** Newest newer-than-last success that did not use the pinned resolver. */
    private var lastRecovery = 0L

    /** Newest attempt that recorded a success in order. */
    private var lastSuccess = 0L

    /** Last attempt token handed out by [beginAttempt]. */
    private var nextAttempt = 0L

    /**
     * Volatile because isFiltered and reason() read it without the lock.
     */
    @Volatile private var reason: DnsFilteredReason? = null

    companion object {
        val shared = DnsFilteredState()
    }
}
