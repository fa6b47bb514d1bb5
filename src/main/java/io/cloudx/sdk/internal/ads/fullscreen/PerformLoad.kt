package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.LoadMarker
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.withContext

/** Body of a load coroutine: runs [loader], applies the deadline check, and either surfaces the
 *  fill or fails it; guarantees the token is released and the load-ref slots cleared on exit. */
internal suspend fun FullscreenAdManager<*, *>.performLoadJob(
    marker: LoadMarker?,
    intent: LoadIntent,
    reload: FullscreenAdManager.ExpiredReload?,
    recovery: FullscreenAdManager.ShowRecovery?,
    token: AdUnitCoordinator.LoadToken,
    loader: AdLoader,
    auctionStartMs: Long,
    sdkAuction: Boolean,
) {
    try {
        // The marker joins the context only for the load call; a null marker adds nothing.
        when (val result = withContext(marker ?: EmptyCoroutineContext) { loader.load(auctionStartMs) }) {
            is CXResult.Success -> {
                val loadedAd = result.value
                val fsWrapper = loadedAd.wrapper as FullscreenAdWrapper
                if (fsWrapper.isExpired) {
                    logger.w("Ad loaded past its bid deadline — failing the load")
                    val expiredError =
                        CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("Ad expired before the load completed")
                    reportExpiry(
                        fsWrapper, loadedAd.origin, loadedAd.telemetry,
                        TelemetryMetric.AdExpired.Source.LoadPastDeadline, loader = loader,
                    )
                    // The fill was never installed, so it is released here before the failure is
                    // reported.
                    releaseUnheldFill(loadedAd, loader)
                    onLoadFailed(intent, expiredError, loadedAd.telemetry, reload, recovery)
                    return
                }
                // For SDK-driven auctions, also drop a fill its partner already treats as expired.
                if (sdkAuction && isPartnerExpired(loadedAd)) {
                    logger.w("SDK fill expired by its partner — failing the load")
                    reportExpiry(
                        fsWrapper, loadedAd.origin, loadedAd.telemetry,
                        TelemetryMetric.AdExpired.Source.TimerElapsed, loader = loader,
                    )
                    releaseUnheldFill(loadedAd, loader)
                    onLoadFailed(
                        intent, CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(),
                        loadedAd.telemetry, reload, recovery,
                    )
                    return
                }
                logger.i("Ad loaded successfully")
                // Stamp the winning bidder of the last auction onto the fill.
                val filled = loadedAd.copy(
                    winningBidderWireName = loader.lastAuctionSnapshot.winningBidderWireName,
                )
                // Only PUBLISHER loads notify the listener; the other intents install or hand the
                // fill on silently.
                when (intent) {
                    LoadIntent.PUBLISHER -> {
                        installFill(filled)
                        listener?.onAdLoaded(loadedAd.ad)
                    }
                    LoadIntent.AQ_REPLACEMENT -> installFill(filled)
                    // A null reload throws IllegalStateException, which the catch below reports as
                    // a load failure.
                    LoadIntent.EXPIRED_RELOAD -> onExpiredReloadFilled(checkNotNull(reload), filled, loader)
                    LoadIntent.SHOW_RECOVERY -> onShowRecoveryFilled(checkNotNull(recovery), filled, loader)
                }
            }

            is CXResult.Failure -> {
                val error = result.error
                logger.e("Ad load failed: ${error.formattedMessage}", error.cause)
                onLoadFailed(intent, error, reload = reload, recovery = recovery)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so a cancelled load is never reported through onLoadFailed.
        throw e
    } catch (e: Exception) {
        logger.e("Unexpected error during ad load", e)
        onLoadFailed(intent, e.toCloudXError(), reload = reload, recovery = recovery)
    } finally {
        // Runs on every exit, including the early returns, failures and cancellation.
        token.finish()
        // Identity checks clear only slots still holding this token, leaving a newer load's token
        // in place.
        if (loadToken === token) loadToken = null
        if (detachedLoadToken === token) detachedLoadToken = null
        if (recoveryLoadToken === token) recoveryLoadToken = null
    }
}
