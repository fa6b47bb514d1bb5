/*
 * Compares statuses beyond data-class equality. One function reports a changed rawReason only when
 * both statuses are NotAvailable or both are Blocked. The other function treats two UNKNOWN-reason
 * statuses of the same kind as equivalent when their retry flags match.
 */
package co.gartelor.sdk.api

public fun GartelorStatus.hasRawReasonDriftFrom(previous: GartelorStatus): Boolean {
    return when {
        this is GartelorStatus.NotAvailable && previous is GartelorStatus.NotAvailable ->
            rawReason != previous.rawReason
        this is GartelorStatus.Blocked && previous is GartelorStatus.Blocked ->
            rawReason != previous.rawReason
        else -> false
    }
}

public fun GartelorStatus.isEquivalentTo(other: GartelorStatus): Boolean {
    if (
        this is GartelorStatus.NotAvailable &&
        other is GartelorStatus.NotAvailable &&
        reason == GartelorNotAvailableReason.UNKNOWN &&
        other.reason == GartelorNotAvailableReason.UNKNOWN
    ) {
        // For example, NotAvailable(UNKNOWN, "a") and NotAvailable(UNKNOWN, "b") count as
        // equivalent here, although == is false.
        return isRetryable == other.isRetryable
    }

    if (
        this is GartelorStatus.Blocked &&
        other is GartelorStatus.Blocked &&
        reason == GartelorBlockedReason.UNKNOWN &&
        other.reason == GartelorBlockedReason.UNKNOWN
    ) {
        return isRetryable == other.isRetryable
    }

    return this == other
}
