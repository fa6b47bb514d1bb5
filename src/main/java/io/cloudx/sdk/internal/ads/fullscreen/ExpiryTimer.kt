package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.bid.BidDeadline
import kotlinx.coroutines.delay

/**
 * Runs the hold-expiry timer for a loaded ad. On expiry it fires [onHeldAdExpired]. On a wake before
 * expiry it polls the deadline again while the remaining time keeps shrinking; without progress it
 * stops, allowing at most two extra 1 ms polls.
 */
private suspend fun <Wrapper : TransferableFillWrapper> FullscreenAdManager<Wrapper, *>.runExpiryTimer(
    deadline: BidDeadline,
    loadedAd: LoadedAd<Wrapper>,
) {
    var extraPolls = 0
    // Floor of 1 ms so a deadline already at or past zero still gets one real wait rather than
    // returning at once.
    var remaining = deadline.remainingMs().coerceAtLeast(1)
    delay(remaining)
    while (true) {
        if (deadline.isExpired()) {
            onHeldAdExpired(loadedAd)
            return
        }
        // Shrinking remaining time means the clock moves, so the poll budget resets. Without
        // shrink, more than 1 ms left stops at once; at 1 ms up to two extra polls run.
        if (deadline.remainingMs() < remaining) {
            extraPolls = 0
        } else if (remaining > 1 || ++extraPolls > 2) {
            return
        }
        remaining = deadline.remainingMs().coerceAtLeast(1)
        delay(remaining)
    }
}
