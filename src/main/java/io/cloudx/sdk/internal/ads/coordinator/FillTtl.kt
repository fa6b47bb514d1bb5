package io.cloudx.sdk.internal.ads.coordinator

import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL

/**
 * How long a fill may wait in the coordinator: the time its bid has left, bound to that deadline,
 * or the default bid TTL for a fill with no deadline.
 */
internal data class FillTtl(val ttlMs: Long, val bidDeadlineBinding: Boolean) {
    companion object {
        fun of(deadlineRemainingMs: Long?): FillTtl =
            if (deadlineRemainingMs == null) FillTtl(DEFAULT_BID_TTL.inWholeMilliseconds, false)
            else FillTtl(deadlineRemainingMs.coerceAtLeast(0L), true)
    }
}
