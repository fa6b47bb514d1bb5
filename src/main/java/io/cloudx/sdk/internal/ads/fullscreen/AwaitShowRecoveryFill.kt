package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlin.jvm.internal.Ref

/**
 * Awaits a [recovery]'s fill and flags the await as settled (via [settled]) once the fill has arrived.
 */
internal suspend fun awaitShowRecoveryFill(
    recovery: FullscreenAdManager.ShowRecovery,
    settled: Ref.BooleanRef,
): LoadedAd {
    val filled = recovery.fill.await()
    // Set only once await returns; if it throws or is cancelled, settled keeps its value.
    settled.element = true
    return filled
}
