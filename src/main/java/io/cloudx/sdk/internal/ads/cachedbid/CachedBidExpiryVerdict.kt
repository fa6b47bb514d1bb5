package io.cloudx.sdk.internal.ads.cachedbid

/**
 * Outcome of validating a persisted cached bid at "now".
 */
internal sealed interface CachedBidExpiryVerdict {
    /** Within validity on a trusted timeline; [remainingMs] is the validity left. */
    data class Fresh(val remainingMs: Long, val ageMs: Long) : CachedBidExpiryVerdict

    /** Wall-clock age has reached the effective TTL. [ageMs] >= the record's `effectiveTtlMs`. */
    data class Expired(val ageMs: Long) : CachedBidExpiryVerdict

    /** Wall-clock age is negative: "now" is BEFORE `savedAtWallMs`. */
    data object ClockRewound : CachedBidExpiryVerdict

    /** Automatic time is off: the clock is untrusted. */
    data object UntrustedClock : CachedBidExpiryVerdict
}
