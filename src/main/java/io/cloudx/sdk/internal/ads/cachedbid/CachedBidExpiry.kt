package io.cloudx.sdk.internal.ads.cachedbid

/**
 * Decides whether a persisted cached bid is still usable at [wallNowMs].
 *
 * Without a trusted clock ([autoTime] is false) the verdict is [CachedBidExpiryVerdict.UntrustedClock].
 */
internal fun decideCachedBidExpiry(record: CachedBidRecord, wallNowMs: Long, autoTime: Boolean): CachedBidExpiryVerdict {
    if (!autoTime) {
        // No trusted clock: the record's age cannot be verified.
        return CachedBidExpiryVerdict.UntrustedClock
    }
    // Age comes from the wall clock, which is why automatic time is checked first.
    val ageMs = wallNowMs - record.savedAtWallMs
    if (ageMs < 0L) {
        // Wall clock rewound past the save instant - age is unknowable.
        return CachedBidExpiryVerdict.ClockRewound
    }
    // An age equal to the TTL already counts as expired.
    return if (ageMs >= record.effectiveTtlMs) {
        CachedBidExpiryVerdict.Expired(ageMs)
    } else {
        // For example, effectiveTtlMs 60000 and ageMs 45000 give remainingMs 15000.
        CachedBidExpiryVerdict.Fresh(remainingMs = record.effectiveTtlMs - ageMs, ageMs = ageMs)
    }
}

/**
 * The elapsed-time origin back-dated by the already consumed part of the TTL, so the remaining validity is carried
 * over rather than reset.
 */
internal fun backdatedReceivedAtElapsedMs(elapsedNowMs: Long, ttlMs: Long, remainingMs: Long): Long =
    elapsedNowMs - (ttlMs - remainingMs).coerceAtLeast(0L)

/**
 * Maps the in-memory `receivedAtElapsedMs` origin onto the wall-clock timeline.
 */
internal fun cachedBidSavedAtWallMs(receivedAtElapsedMs: Long, elapsedNowMs: Long, wallNowMs: Long): Long =
    wallNowMs - (elapsedNowMs - receivedAtElapsedMs)
