/*
 * Keeps per-bidder counters for the session in a concurrent map, creating a bidder's counters on
 * its first record. Each record call bumps one atomic counter, so calls from different threads
 * need no extra locking.
 */
package io.cloudx.sdk.internal.tracker

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Counts, for the session, each bidder's load successes and its load and render failures. */
internal class SessionMetricsTracker {
    class BidderCounts {
        val loadSuccesses = AtomicInteger()
        val loadFailures = AtomicInteger()
        val renderFailures = AtomicInteger()
    }

    private val bidders = ConcurrentHashMap<String, BidderCounts>()

    /**
     * Kotlin's getOrPut on a ConcurrentMap never replaces a stored entry. Racing first calls may
     * each build a BidderCounts, but they all get back the one instance kept in the map.
     */
    fun counts(bidder: String): BidderCounts = bidders.getOrPut(bidder) { BidderCounts() }

    fun recordBidderLoadSuccess(bidder: String) {
        counts(bidder).loadSuccesses.incrementAndGet()
    }

    fun recordBidderLoadFailure(bidder: String, errorCode: Int, durationMs: Long, timeoutMs: Long, format: String) {
        counts(bidder).loadFailures.incrementAndGet()
    }

    fun recordBidderRenderFailure(bidder: String, errorCode: Int, latencyMs: Long, format: String) {
        counts(bidder).renderFailures.incrementAndGet()
    }
}
