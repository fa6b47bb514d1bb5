package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.ExpiredAdReloadControl
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the one installed fill for a fullscreen ad unit and routes load outcomes by their intent.
 */
internal class FullscreenAdManager<Wrapper : FullscreenAdWrapper<WrapperEvent>, WrapperEvent>(
    private val adUnitId: String,
    private val fillSourceNotifier: FillSourceNotifier,
    private val logger: CloudXLogger,
    private val coordinator: AdUnitCoordinator,
    private val scope: CoroutineScope,
) :
    CloudXFullscreenAd<CloudXFullscreenAdListener>,
    ExpiredAdReloadControl {

    /**
     * Besides answering, this read marks publisher interest and may resume a paused idle reload.
     */
    override fun isAdReady(): Boolean {
        // Records that the publisher checked readiness since the last fill.
        touchedSinceFill = true
        // A readiness check on a paused idle reload tries to resume it.
        idleReloadPausedFor?.let { paused ->
            if (!expiredAdReloadEnabled()) {
                // Reload disabled: keep observing the app lifecycle and withdraw the
                // interest mark for this cycle.
                touchedSinceFill = false
                // The coroutine may run after destroy or after another wrapper's reload was
                // paused, so it re-checks both before observing the lifecycle again.
                scope.launch {
                    if (!isDestroyed && idleReloadPausedFor === paused) observeAppLifecycle()
                }
            } else if (readinessResumePending.compareAndSet(false, true)) {
                scope.launch {
                    try {
                        resumeIdleReload(paused)
                    } finally {
                        readinessResumePending.set(false)
                    }
                }
            }
        }
        val ad = lastLoadedAd ?: return false
        // An ad counts as ready only while its wrapper is latched ready, the partner has not
        // expired it, and no show is still running.
        return ad.wrapper.isLatchedReady() && !ad.isPartnerExpired() && !lastShowJob.isRunning()
    }

    private var isDestroyed = false

    override var listener: CloudXFullscreenAdListener? = null

    companion object {
        internal val SHOW_CONFIRMATION_TIMEOUT_MS = 3_000L
    }

    private var lastLoadedAd: LoadedAd<out Wrapper>? = null

    // Telemetry of the most recently installed fill.
    private var lastLoadedSnapshot: AdLoadTelemetry? = null
    private var hideDelivered: Boolean = false
    private var fillFromUnsolicitedReload: Boolean = false
    private var lastShowJob: Job? = null
    private var queuedLoadWhileShowing: Boolean = false

    /**
     * Set by [isAdReady] (the publisher showed interest this cycle); cleared when a fill
     * installs.
     */
    @Volatile private var touchedSinceFill: Boolean = false

    /**
     * The wrapper whose idle reload is paused; while set, [isAdReady] tries to resume it.
     */
    @Volatile private var idleReloadPausedFor: Wrapper? = null

    /**
     * Keeps at most one readiness-triggered resume of the paused reload in flight.
     */
    private val readinessResumePending = AtomicBoolean(false)

    /**
     * Deposits an SDK auction fill for reuse when eligible; otherwise reports its expiry
     * or loss and releases it.
     */
    private fun parkOrDiscardSdkFill(fill: LoadedAd<out Wrapper>, loader: AdLoader<Wrapper>) {
        // Only auction fills can be deposited; when the deposit is declined, the fill is reported
        // as expired or lost before release.
        if (fill.origin == AdOrigin.CLOUDX_AUCTION && depositFillIfEligible(fill, "sdk_reload")) return
        if (fill.origin == AdOrigin.CLOUDX_AUCTION) {
            if (fill.wrapper.isExpired()) {
                reportExpiry(fill.wrapper, fill.origin, fill.telemetry, TelemetryMetric.AdExpired.Source.TimerElapsed, loader = loader)
            } else {
                loader.trackExpiryLoss(fill.telemetry)
            }
        }
        // Every fill that was not deposited is released here, including non-auction fills, which
        // get no expiry report.
        releaseUnheldFill(fill, loader)
    }

    private fun installFill(loadedAd: LoadedAd<out Wrapper>, fromUnsolicitedReload: Boolean = false) {
        lastLoadedAd = loadedAd
        lastLoadedSnapshot = loadedAd.telemetry
        touchedSinceFill = false // fresh fill; set again on the next isAdReady read
        fillFromUnsolicitedReload = fromUnsolicitedReload
        armExpiry(loadedAd)
        coordinator.onPublisherLoadSuccess()
        // Only a load the publisher issued is recorded as a method load.
        if (!fromUnsolicitedReload) recordMethodLoad(loadedAd.telemetry)
        // With no telemetry or auction, the auction id is reported as an empty string.
        fillSourceNotifier.notifyLoadSuccess(adUnitId, loadedAd.telemetry?.auction?.auctionId.orEmpty(), "auction")
        // A fresh fill resets the hide-delivered flag.
        hideDelivered = false
        installAdQualityRevoker(loadedAd)
    }


    private fun rejectLoadOverCap(
        cap: Int,
        intent: LoadIntent,
        reload: ExpiredReload?,
        recovery: ShowRecovery?,
    ) {
        logger.w("Load rejected: per-ad-unit concurrent load cap reached ($cap)")
        // Rejections of show-recovery loads are not tracked in telemetry.
        if (intent != LoadIntent.SHOW_RECOVERY) {
            TelemetryMetricsCollector.getInstance().track(TelemetryMetric.LoadRejectedConcurrency)
        }
        onLoadFailed(
            intent = intent,
            cloudXError = CloudXErrorCode.LOAD_REJECTED_CONCURRENCY.toCloudXError("Concurrent ad load limit reached for ad unit $adUnitId."),
            reload = reload,
            recovery = recovery
        )
    }

    internal fun onLoadFailed(
        intent: LoadIntent,
        cloudXError: CloudXError,
        telemetry: AdLoadTelemetry? = null,
        reload: ExpiredReload? = null,
        recovery: ShowRecovery? = null,
    ) {
        // Expired-reload and show-recovery failures go to their own handlers and never reach the
        // listener; with no reload or recovery given, nothing is reported.
        when (intent) {
            LoadIntent.EXPIRED_RELOAD -> if (reload != null) onExpiredReloadAttemptFailed(reload, cloudXError)
            LoadIntent.SHOW_RECOVERY -> if (recovery != null) {
                onShowRecoveryFailed(recovery)
            }
            else -> {
                // A publisher-issued load resolves to a failure record and callback.
                recordMethodLoad(telemetry, cloudXError)
                listener?.onAdLoadFailed(adUnitId, cloudXError)
            }
        }
    }

    private fun drainQueuedLoadIfPending() {
        if (!queuedLoadWhileShowing) return
        logger.i("Draining load queued while showing")
        // The queued load runs on the scope rather than inline.
        scope.launch {
            // Re-checked inside the coroutine because the flag may have been cleared between
            // scheduling and running, which avoids a second load.
            if (queuedLoadWhileShowing) {
                queuedLoadWhileShowing = false
                load()
            }
        }
    }
}
