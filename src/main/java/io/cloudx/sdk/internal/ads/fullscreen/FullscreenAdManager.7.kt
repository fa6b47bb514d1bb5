package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.ExpiredAdReloadControl
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.FillTtl
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

internal class FullscreenAdManager<Wrapper : FullscreenAdWrapper<WrapperEvent>, WrapperEvent>(
    private val adUnitId: String,
    private val adLoader: AdLoader<Wrapper>,
    private val timeProvider: TimeProviderService,
    private val coordinator: AdUnitCoordinator,
    private val scope: CoroutineScope,
    private val fillAdType: AdType?,
) : CloudXFullscreenAd<CloudXFullscreenAdListener>, ExpiredAdReloadControl {

    private var queuedLoadWhileShowing = false
    private var lastShowJob: Job? = null
    private var loadToken: AdUnitCoordinator.LoadToken? = null
    private var showRecovery: ShowRecovery? = null
    private var recoveryLoadToken: AdUnitCoordinator.LoadToken? = null
    private var lastLoadedAd: LoadedAd<Wrapper>? = null
    private var lastLoadedSnapshot: AdLoadTelemetry? = null
    private var expiredReload: ExpiredReload? = null
    private var detachedReload: ExpiredReload? = null
    private var detachedLoadToken: AdUnitCoordinator.LoadToken? = null
    private var isDestroyed = false
    private var expiryHandledFor: Wrapper? = null
    private var expiryMetricReportedFor: Wrapper? = null
    private var expiryLossReportedFor: Wrapper? = null
    private var pendingReloadFailure: Pair<ExpiredReload, CloudXError>? = null
    private var deferredExpiredReload: LoadedAd<Wrapper>? = null
    private var showDisplayed = false

    /**
     * Drops this wrapper's expiry markers, but keeps them while a pending reload failure still
     * refers to it, so that failure can still be matched to its expired ad.
     */
    private fun forgetExpiryMarkers(wrapper: Wrapper) {
        if (pendingReloadFailure?.first?.expired?.wrapper !== wrapper) {
            if (expiryHandledFor === wrapper) expiryHandledFor = null
            if (expiryMetricReportedFor === wrapper) expiryMetricReportedFor = null
            if (expiryLossReportedFor === wrapper) expiryLossReportedFor = null
        }
    }

    /**
     * Hands the last loaded ad to the coordinator. On success it clears the local reference so the
     * ad is not destroyed here as well. Returns false when there is no fill or the deposit is
     * refused.
     */
    private fun depositLoadedFillIfEligible(): Boolean {
        val fill = lastLoadedAd ?: return false
        // A fill that a running show may still use is never deposited.
        val running = lastShowJob.isRunning
        if (running) return false
        // An ad whose expiry metric was already reported for this wrapper is not offered for
        // reuse.
        if (expiryMetricReportedFor === fill.wrapper) return false
        if (!depositFillIfEligible(fill)) return false
        forgetExpiryMarkers(fill.wrapper)
        lastLoadedAd = null
        lastLoadedSnapshot = null
        return true
    }

    private fun depositFillIfEligible(loadedAd: LoadedAd<Wrapper>, source: String = "preserved"): Boolean {
        val wrapper = loadedAd.wrapper
        // Only ready, unexpired ads are deposited. Missing telemetry or a null fillAdType also
        // refuses the deposit.
        if (!(wrapper.isAdapterReady() && !wrapper.isExpired())) return false

        val ttl = FillTtl.of(wrapper.deadline?.remainingMs())
        val telemetry = loadedAd.telemetry ?: return false
        val adType = fillAdType ?: return false

        val entry = FillEntry.Loaded(
            wrapper,
            telemetry.auction,
            telemetry.auctionPayload,
            wrapper.bidPayload,
            telemetry.auction.auctionId,
            timeProvider.elapsedRealtime(),
            ttl.ttlMs,
            null,
            source,
            ttl.bidDeadlineBinding,
            loadedAd.winningBidderWireName,
            telemetry.mediatorAttemptPayload,
            telemetry.origin,
            adType,
            loadedAd.origin,
        )
        // The TTL was read from the deadline above, before deadline enforcement on the wrapper is
        // cleared.
        wrapper.setBidDeadlineEnforcement(null)

        // Only SDK reload fills get an ad-quality revoker.
        if (source != "sdk_reload") return coordinator.depositUncommitted(entry)

        // On revocation the entry is flushed on the main thread; if that fails,
        // the revoke is forwarded as stale together with the revoker itself.
        lateinit var revoker: (String) -> Unit
        revoker = { reason: String ->
            ThreadUtils.runOnMain {
                val flushed = coordinator.flushUncommittedEntry(entry, "ad_quality_blocked")
                if (!flushed) {
                    wrapper.forwardStaleRevoke(revoker, reason)
                }
            }
        }
        wrapper.setAdQualityRevoker(revoker)
        val deposited = coordinator.depositUncommitted(entry)
        // If the coordinator refuses the entry, the revoker is removed so it cannot later flush an
        // entry that was never held.
        if (!deposited) wrapper.setAdQualityRevoker(null)
        return deposited
    }

    override var listener: CloudXFullscreenAdListener? = null
        private set

    override fun setListener(listener: CloudXFullscreenAdListener?) {
        this.listener = listener
    }

    // Extra parameters are ignored.
    override fun setExtraParameter(key: String, value: Any?) {
    }

    override fun destroy() {
        // Recorded first, before any state below is cleared.
        recordAdapterClose("publisher_destroy")
        isDestroyed = true
        // A load queued behind a show can no longer run, so it is failed explicitly while the
        // listener is still set.
        if (queuedLoadWhileShowing) {
            queuedLoadWhileShowing = false
            val e = CloudXErrorCode.LOAD_FAILED.toCloudXError("Cannot load ad after destroy() has been called. Create a new ad instance to load another ad.")
            recordMethodLoad(null, e)
            listener?.onAdLoadFailed(adUnitId, e)
        }

        // Computed before the deposit below, which nulls lastLoadedAd when it succeeds.
        val neverDisplayed = lastLoadedAd != null &&
            !showDisplayed &&
            !lastLoadedAd!!.wrapper.didFireImpression

        if (lastLoadedAd?.wrapper?.isExpired() == true && neverDisplayed) {
            reportExpiry(lastLoadedAd!!, TelemetryMetric.AdExpired.Source.DestroyPastDeadline)
        }
        // Only a fill that was not deposited has its loss reported and is destroyed here.
        val deposited = depositLoadedFillIfEligible()
        if (!deposited) {
            lastLoadedAd?.let { fill ->
                if (neverDisplayed) {
                    reportDeferredExpiryLoss(fill)
                }
            }
            destroyLastLoadedAd()
        }
        expiredReload?.let { cancelExpiredReload(it) }
        detachedReload?.let { cancelExpiredReload(it) }
        showRecovery?.let {
            showRecovery = null
            it.waiting = false
            it.fill.cancel()
            val handedOver = it.handedOver
            // A handed-over fill that is still the last loaded ad was already deposited or
            // destroyed above, so it is not released again.
            val stillHeldForDeposit = handedOver != null && handedOver.wrapper === lastLoadedAd?.wrapper
            if (handedOver != null && !stillHeldForDeposit) releaseUnheldFill(handedOver, it.loader)
            it.handedOver = null
        }
        pendingReloadFailure = null
        deferredExpiredReload = null
        expiryHandledFor = null
        expiryMetricReportedFor = null
        expiryLossReportedFor = null
        discardHeldReloadFill()
        setListener(null)
        setRevenueListener(null)
        // All three load tokens are finished before the scope is cancelled, which stops any
        // remaining retry and show jobs.
        loadToken?.finish()
        detachedLoadToken?.finish()
        recoveryLoadToken?.finish()
        scope.cancel()
    }

    /** State of reloading a replacement for an expired ad. */
    private inner class ExpiredReload(val expired: LoadedAd<Wrapper>) {
        /**
         * attempt and failedTries are kept separately and are not assumed to be equal.
         */
        var attempt: Int = 0
        var lastError: CloudXError? = null
        var failedTries: Int = 0
        var retryJob: Job? = null
        var retryAtElapsedRealtime: Long? = null
        var expiredLossSent: Boolean = false
        var expiredShown: Boolean = false
        var detached: Boolean = false
    }

    /** How an in-flight `show()` ended. */
    private sealed interface ShowEnd {
        object Finished : ShowEnd
        data class Dead(val error: CloudXError) : ShowEnd
    }

    /** State of recovering a fill for an in-flight `show()`. */
    private inner class ShowRecovery {
        /**
         * Completed with the recovered fill, or cancelled when the instance is destroyed.
         */
        val fill: CompletableDeferred<LoadedAd<Wrapper>> = CompletableDeferred()

        var loader: AdLoader<Wrapper> = adLoader

        // True while the show waits for a recovery fill.
        var waiting: Boolean = true

        var reloadFilled: ExpiredReload? = null

        // Fill handed to the show; released on destroy unless it is still the last loaded ad.
        var handedOver: LoadedAd<Wrapper>? = null

        var viaExpiryReload: ExpiredReload? = null
    }

    companion object {

        internal val SHOW_CONFIRMATION_TIMEOUT_MS: Long = ShowRecoverySpec.CONFIRMATION_TIMEOUT_MS
    }
}
