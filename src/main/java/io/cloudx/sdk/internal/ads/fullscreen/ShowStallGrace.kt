package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Arms the stall grace for [stallMs]: if [done] does not complete within the grace, the stall recovery
 * is tracked and the ad is closed.
 */
private suspend fun <Wrapper : TransferableFillWrapper> FullscreenAdManager<Wrapper, *>.armStallGrace(
    stallMs: Long,
    terminalHandled: Ref.BooleanRef,
    loadedAd: LoadedAd<Wrapper>,
    done: CompletableDeferred<Unit>,
    showAd: CloudXAd,
) {
    // Null means done did not complete within stallMs; a completed done skips recovery.
    val graceExpired =
        withTimeoutOrNull(stallMs) { awaitDone(done) } == null
    if (graceExpired && !terminalHandled.element) {
        // Claimed before logging and closing, so no other check of this flag also finishes the
        // show.
        terminalHandled.element = true
        logger.w("Ad activity left the foreground ${stallMs}ms ago with no hide from the network; closing the ad")
        // Missing telemetry falls back to empty payloads; the winner bid payload falls back to the
        // wrapper's own.
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.ShowStallRecovered(
                auctionTelemetry = loadedAd.telemetry?.auction,
                auctionPayload = loadedAd.telemetry?.auctionPayload ?: "",
                winnerBidPayload = loadedAd.telemetry?.bidPayload ?: loadedAd.wrapper.bidPayload,
                mediatorAttemptPayload = loadedAd.telemetry?.mediatorAttemptPayload ?: "",
                stallGraceMs = stallMs,
            )
        )
        closeShow(this, loadedAd, done, endReason = "show_stall", snapshot = { currentSnapshotOr(showAd, loadedAd) })
    }
}

/**
 * If reading the wrapper's current snapshot throws, the ad passed in is returned instead.
 */
private fun <Wrapper : TransferableFillWrapper> currentSnapshotOr(ad: CloudXAd, loadedAd: LoadedAd<Wrapper>): CloudXAd =
    runCatching { loadedAd.wrapper.currentAdSnapshot }.getOrDefault(ad)
