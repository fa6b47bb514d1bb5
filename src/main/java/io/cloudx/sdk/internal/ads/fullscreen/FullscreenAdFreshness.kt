package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.bid.bidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.Duration

/**
 * Single owner for fullscreen freshness: tracks TTL deadline at "loaded" and guards call-site
 * show flows. Does NOT close or destroy the wrapped ad.
 *
 * Semantics:
 * - [isExpired] reports staleness versus the loaded-time [BidDeadline].
 * - [isEnforced] defaults to true, so expired `show()` is rejected.
 * - Callers may set [enforcement] to return false so that expired ads still show.
 */
internal class FullscreenAdFreshness(
    private val ttl: Duration = DEFAULT_BID_TTL,
    private val bidReceivedAtElapsedRealtime: Long? = null,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {
    /**
     * Volatile so a deadline set at load is seen by the show path on another thread.
     */
    @Volatile
    var deadline: BidDeadline? = null
        private set

    /**
     * Controls whether [blocksShow] considers [isExpired] at all. When unset, expiry is enforced.
     */
    @Volatile
    var enforcement: (() -> Boolean)? = null

    fun markLoaded() {
        // Calling this again replaces the earlier deadline.
        deadline = bidDeadline(bidReceivedAtElapsedRealtime, ttl, timeProvider)
    }

    /**
     * Null deadline (markLoaded not yet called) counts as fresh, so show is never blocked before
     * load.
     */
    fun isExpired(): Boolean = deadline?.isExpired() == true

    /**
     * Enforcement is re-read on every call, so its answer can change between load and show. A null
     * lambda means expiry is enforced.
     */
    fun isEnforced(): Boolean = enforcement?.invoke() ?: true

    /**
     * True when show() must not proceed.
     */
    fun blocksShow(): Boolean = isExpired() && isEnforced()

    /** Returns the typed show-time error when this freshness instance blocks show(), else null. */
    fun rejectShowIfExpired(): CloudXError? {
        return if (blocksShow()) CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError() else null
    }
}
