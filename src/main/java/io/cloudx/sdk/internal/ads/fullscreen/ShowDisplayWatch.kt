package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.toCloudXError
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Arms the show display watchdog for [showTimeoutMs]: if the network never confirms display in that
 * window the ad is destroyed, the show is recorded with a display-failure error, the failure is
 * reported to the listener, and [done] is completed.
 */
private suspend fun <Wrapper : TransferableFillWrapper> FullscreenAdManager<Wrapper, *>.watchDisplay(
    showTimeoutMs: Long,
    terminalHandled: Ref.BooleanRef,
    impressed: Ref.BooleanRef,
    loadedAd: LoadedAd<Wrapper>,
    showAd: CloudXAd,
    done: CompletableDeferred<Unit>,
    displayed: CompletableDeferred<Unit>,
) {
    // A timeout yields null, so non-null means displayed completed within showTimeoutMs.
    val displayedInTime = withTimeoutOrNull(showTimeoutMs) { awaitDisplayed(displayed) } != null
    // terminalHandled is checked and set before the failure steps, so they run at most once per
    // flag.
    if (!displayedInTime && !terminalHandled.element) {
        terminalHandled.element = true
        // The ad never displayed and no impression fired, so report the deferred expiry loss.
        if (!impressed.element && !loadedAd.wrapper.didFireImpression) {
            reportDeferredExpiryLoss(loadedAd)
        }
        destroyLastLoadedAd()
        val timeoutErr = CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
            "Ad did not confirm display within $showTimeoutMs ms."
        )
        recordMethodShow(loadedAd.telemetry, loadedAd.winningBidderWireName, timeoutErr)
        listener?.onAdDisplayFailed(showAd, timeoutErr)
        // Completing done releases anything suspended in awaitDone on it.
        done.complete(Unit)
    }
}
