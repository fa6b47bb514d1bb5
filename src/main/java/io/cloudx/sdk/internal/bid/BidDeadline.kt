package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/** How long a bid stays showable when the bid names no TTL of its own. */
internal val DEFAULT_BID_TTL: Duration = 5.minutes

/** The elapsed-realtime instant after which a bid's ad must not be shown. */
internal class BidDeadline(
    private val expiresAtElapsedRealtime: Long,
    private val timeProvider: TimeProviderService,
) {
    fun remainingMs(): Long = expiresAtElapsedRealtime - timeProvider.elapsedRealtime()

    fun isExpired(): Boolean = remainingMs() <= 0L
}

/** The deadline [ttl] after the bid was received, or after now when that time is unknown. */
internal fun bidDeadline(
    bidReceivedAtElapsedRealtime: Long?,
    ttl: Duration,
    timeProvider: TimeProviderService,
): BidDeadline = BidDeadline(
    (bidReceivedAtElapsedRealtime ?: timeProvider.elapsedRealtime()) + ttl.inWholeMilliseconds,
    timeProvider,
)
