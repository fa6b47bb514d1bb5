package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.ExpiredAdReloadControl
import io.cloudx.sdk.internal.ads.LastErrorEvent
import io.cloudx.sdk.internal.ads.LoadMarker
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector

import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs a fullscreen ad unit's loads and holds the ad they produce. Publisher loads may adopt a
 * coordinator fill. Expired reloads and show-recovery loads run beside them with their own
 * coordinator tokens.
 */
class FullscreenAdManager<Wrapper : FullscreenAdWrapper<WrapperEvent>, WrapperEvent>(

    private val scope: CoroutineScope,
    private val adLoader: AdLoader<Wrapper>,
    private val logger: CloudXLogger,
    private val fillSourceNotifier: FillSourceNotifier,
    /**
     * Loader factory for the expired-reload and show-recovery loads. When it is
     * null, or for any other load, [adLoader] is used.
     */
    private val sdkAdLoaderFactory: (() -> AdLoader<Wrapper>)?,

    /**
     * Ad type whose uncommitted coordinator fill a publisher load adopts before
     * requesting a new one. Null disables adoption.
     */
    private val fillAdType: AdType?,

    // Live ad-unit settings: the load cap and the warm-cache switch.
    private val liveSettingsReader: () -> AdUnitLiveSettings,
    private val bidDeadlineEnforced: () -> Boolean,

    private val adUnitId: String,
    private val coordinator: AdUnitCoordinator,
    private val maxConcurrentLoads: Int

) : CloudXFullscreenAd<CloudXFullscreenAdListener>, ExpiredAdReloadControl {

    private var lastLoadJob: Job? = null
    private var detachedLoadJob: Job? = null
    private val loadStartTimeMs = AtomicLong(0L)
    override var listener: CloudXFullscreenAdListener? = null
    private var loadToken: AdUnitCoordinator.LoadToken? = null

    private var lastLoadedAd: LoadedAd<out Wrapper>? = null
    private var lastLoadedSnapshot: AdLoadTelemetry? = null
    private var hideDelivered = false
    @Volatile
    private var touchedSinceFill = false
    private var fillFromUnsolicitedReload = false

    /** Ads already loaded whose onAdLoaded callbacks are still to be delivered. */
    private val pendingCachedLoads = ArrayDeque<CloudXAd>()

    /** The fill an expired reload produced while it is held for the warm cache. */
    private var heldReloadFill: LoadedAd<out Wrapper>? = null

    /** The expired reload currently attached to this manager. */
    private var expiredReload: ExpiredReload? = null

    /**
     * An expired reload that keeps running after being detached; its fill goes to
     * the warm cache. One slot: a newer detach cancels the prior detached reload.
     */
    private var detachedReload: ExpiredReload? = null

    private var detachedLoadToken: AdUnitCoordinator.LoadToken? = null

    /** Coordinator token of the show-recovery load. */
    private var recoveryLoadToken: AdUnitCoordinator.LoadToken? = null

    private fun performLoad(intent: LoadIntent, reload: ExpiredReload?, recovery: ShowRecovery?) {
        // Expired-reload and show-recovery loads run beside the publisher's load and
        // leave its token alone.
        val isSecondGate = intent == LoadIntent.EXPIRED_RELOAD || intent == LoadIntent.SHOW_RECOVERY
        // Only one publisher token is held at a time: the previous one is finished before a new
        // load begins or an adopted fill returns.
        if (!isSecondGate) {
            loadToken?.finish()
            loadToken = null
        }

        // A publisher load first tries to adopt a fill the coordinator already holds;
        // second-gate loads always make a fresh request.
        val entry = if (!isSecondGate && fillAdType != null) coordinator.adoptUncommitted(fillAdType) else null
        if (entry != null) {
            @Suppress("UNCHECKED_CAST")
            val wrapper = entry.wrapper as? Wrapper
            // Each discard branch debits the preload commit and destroys the wrapper, then falls
            // through to a fresh request. The quality gate is told only for "sdk_reload" entries,
            // except on partner expiry.
            if (wrapper != null && wrapper.isExpired()) {
                logger.i("Adopted fill is past its bid deadline — discarding (auction=${entry.auctionId})")
                reportExpiry(
                    wrapper, entry.adOrigin,
                    AdLoadTelemetry(
                        entry.auctionContext,
                        entry.auctionPayload,
                        entry.bidPayload,
                        entry.mediatorAttemptPayload,
                        entry.heldSince,
                        entry.origin
                    ),
                    TelemetryMetric.AdExpired.Source.AdoptionPastDeadline
                )
                adLoader.clearAuctionDedup(entry.auctionId)
                coordinator.debitPreloadCommit(entry)
                if (entry.source == "sdk_reload") {
                    AdQualityGateHolder.notifyDestroyed(wrapper)
                }
                wrapper.trackDestroyed("adopt_bid_expired")
                wrapper.destroy()
            } else if (wrapper != null &&
                (wrapper as LastErrorEvent).lastErrorEvent.value?.code == CloudXErrorCode.ADAPTER_AD_EXPIRED
            ) {
                logger.i("Adopted fill was expired by its partner — discarding (auction=${entry.auctionId})")
                reportExpiry(
                    wrapper, entry.adOrigin,
                    AdLoadTelemetry(
                        entry.auctionContext,
                        entry.auctionPayload,
                        entry.bidPayload,
                        entry.mediatorAttemptPayload,
                        entry.heldSince,
                        entry.origin
                    ),
                    TelemetryMetric.AdExpired.Source.TimerElapsed
                )
                adLoader.clearAuctionDedup(entry.auctionId)
                coordinator.debitPreloadCommit(entry)
                AdQualityGateHolder.notifyDestroyed(wrapper)
                wrapper.trackDestroyed("adopt_partner_expired")
                wrapper.destroy()
            } else if (wrapper != null &&
                entry.adOrigin == AdOrigin.EXTERNAL_MEDIATOR &&
                !wrapper.isAdapterReady()
            ) {
                logger.i("Adopted mediator fill is no longer ready (auction=${entry.auctionId})")
                coordinator.debitPreloadCommit(entry)
                if (entry.source == "sdk_reload") {
                    AdQualityGateHolder.notifyDestroyed(wrapper)
                }
                wrapper.trackDestroyed("adopt_not_ready")
                wrapper.destroy()
                adLoader.clearAuctionDedup(entry.auctionId)
            } else if (wrapper != null) {
                // The adopted fill gets a fresh background mark, not entry.heldSince, which the
                // discard branches still report.
                val adLoadTelemetry = AdLoadTelemetry(
                    entry.auctionContext,
                    entry.auctionPayload,
                    entry.bidPayload,
                    entry.mediatorAttemptPayload,
                    AppBackgroundLatch.mark(),
                    entry.origin
                )
                val currentAdSnapshot = wrapper.currentAdSnapshot
                lastLoadedAd = LoadedAd(
                    wrapper,
                    currentAdSnapshot,
                    adLoadTelemetry,
                    entry.adOrigin,
                    entry.auctionContext.orchestrationId,
                    entry.winningBidderWireName
                )
                lastLoadedSnapshot = adLoadTelemetry
                touchedSinceFill = false
                fillFromUnsolicitedReload = false
                lastLoadedAd?.let { armExpiry(it) }
                hideDelivered = false
                lastLoadedAd?.let { installAdQualityRevoker(it) }
                adLoader.clearAuctionDedup(entry.auctionId)
                logger.i("Adopted ${entry.source} fill (auction=${entry.auctionId})")
                recordMethodLoad(adLoadTelemetry)
                fillSourceNotifier.notifyLoadSuccess(adUnitId, entry.auctionId, entry.source)
                loadToken?.finish()
                // Only PUBLISHER loads call onAdLoaded. The callback is launched, so it runs after
                // performLoad has returned.
                if (intent == LoadIntent.PUBLISHER) {
                    scope.launch {
                        listener?.onAdLoaded(currentAdSnapshot)
                    }
                }
                // An adopted fill ends the load here, before the cap check, so no new token is
                // taken.
                return
            } else {
                coordinator.debitPreloadCommit(entry)
                logger.e("Adopted fill wrapper type mismatch for $adUnitId — destroying orphan")
                entry.wrapper.trackDestroyed("adopt_type_mismatch")
                entry.wrapper.destroy()
            }
        }

        // Expired reloads bypass the concurrent-load cap; every other load must pass it.
        val passesSecondGate = isSecondGate
        // An expired reload takes a token without a cap check. Any other load over the live cap is
        // rejected and starts no job.
        val token = if (intent == LoadIntent.EXPIRED_RELOAD) {
            coordinator.beginPublisherLoad()
        } else {
            val cap = liveSettingsReader().maxConcurrentLoads
            coordinator.tryBeginPublisherLoad(cap)
                ?: return rejectLoadOverCap(cap, intent, reload, recovery)
        }

        // Second-gate loads use a fresh loader from the factory when one is available.
        val request = (if (passesSecondGate) sdkAdLoaderFactory?.invoke() else null) ?: adLoader
        // The recovery records the loader it ran on, which may differ from adLoader.
        recovery?.loader = request
        val retryMarker = when (intent) {
            LoadIntent.EXPIRED_RELOAD ->
                reload?.let { LoadMarker("expired_reload", ++it.attempt) }
            LoadIntent.SHOW_RECOVERY -> LoadMarker("show_recovery", 1)
            else -> null
        }
        logger.i(
            retryMarker?.let { "Starting ${it.reason} (attempt ${it.attempt})" }
                ?: "Starting ad load"
        )

        // Second-gate loads never reach the latency log, so their start time is left at 0.
        val startMs = if (passesSecondGate) 0L else loadStartTimeMs.get()
        val loadJob = scope.launch {
            val (ad, adUnit) = request.loadAd(retryMarker)
            val fill = LoadedAd(
                ad,
                adUnit.currentAdSnapshot,
                adUnit.telemetry,
                request.adOrigin,
                adUnit.auctionContext.orchestrationId,
                adUnit.winningBidderWireName
            )

            // Second-gate fills are never taken as the publisher's loaded ad.
            if (passesSecondGate) {
                if (intent == LoadIntent.EXPIRED_RELOAD && reload != null) {
                    trackExpiredReload(
                        TelemetryMetric.ExpiredAdReload.Outcome.Filled,
                        reload.attempt, reload.expired.telemetry, fill.telemetry
                    )
                }
                // Second-gate fills go to the warm cache or are discarded. They never replace
                // lastLoadedAd or call the listener.
                parkOrDiscardSdkFill(fill, request)
                releaseAppLifecycleIfUnneeded()
                return@launch
            }

            lastLoadedAd = fill
            lastLoadedSnapshot = fill.telemetry
            touchedSinceFill = false
            fillFromUnsolicitedReload = false
            hideDelivered = false
            installAdQualityRevoker(fill)
            logger.i("s2s_ad_load latency = ${System.currentTimeMillis() - startMs}ms")
            recordMethodLoad(fill.telemetry)

            // The token is finished before onAdLoaded, so a load started from that callback does
            // not find this one still open.
            token.finish()

            if (intent == LoadIntent.PUBLISHER) {
                listener?.onAdLoaded(fill.ad)
            }
        }

        // The recovery token is kept apart from lastLoadJob and loadToken so a publisher load
        // cannot finish it.
        if (intent == LoadIntent.SHOW_RECOVERY) {
            recoveryLoadToken = token
            return
        }
        // A detached reload's job and token live in the detached slot, leaving the publisher slot
        // free.
        if (reload?.detached == true && passesSecondGate) {
            detachedLoadJob = loadJob
            detachedLoadToken = token
            return
        }
        lastLoadJob = loadJob
        loadToken = token
    }

    /** Answers a load while an ad is already held: the held ad is reported as loaded again. */
    private fun serveHeldAd(held: LoadedAd<out Wrapper>) {
        logger.w("Ad already loaded")
        TelemetryMetricsCollector.getInstance().track(TelemetryMetric.LoadServedCached)
        recordMethodLoad(held.telemetry)
        // Each call queues one ad and launches one delivery that takes from the front, so
        // callbacks stay in order. If deliverPendingCachedLoads has already drained the queue, the
        // launched delivery finds nothing and does nothing.
        pendingCachedLoads.addLast(held.ad)
        scope.launch {
            pendingCachedLoads.removeFirstOrNull()?.let { listener?.onAdLoaded(it) }
        }
    }

    /** Delivers every still-pending onAdLoaded callback at once. */
    private fun deliverPendingCachedLoads() {
        // A callback taken while the listener is null is dropped, not re-queued.
        while (pendingCachedLoads.isNotEmpty()) {
            listener?.onAdLoaded(pendingCachedLoads.removeFirst())
        }
    }

    /** Reports the held ad as expired and destroys it before a reload. */
    private fun discardStaleHeldAd(ad: LoadedAd<out Wrapper>) {
        logger.i("Discarding stale loaded ad before reloading")
        // A fill past its bid deadline reports StaleOnReload, and any other fill reports
        // TimerElapsed. The report is made before the ad is destroyed.
        reportExpiry(
            ad,
            if (ad.wrapper.isExpired()) TelemetryMetric.AdExpired.Source.StaleOnReload
            else TelemetryMetric.AdExpired.Source.TimerElapsed
        )
        destroyLastLoadedAd()
    }

    /** True when the adapter's last error says the partner expired the ad. */
    private fun LoadedAd<out Wrapper>.isPartnerExpired(): Boolean =
        (wrapper as LastErrorEvent).lastErrorEvent.value?.code ==
            CloudXErrorCode.ADAPTER_AD_EXPIRED

    /** True when the fill is past its bid deadline and that deadline is enforced. */
    private fun Wrapper.pastEnforcedDeadline(): Boolean =
        isExpired() && bidDeadlineEnforced()

    /**
     * Does nothing when no expired reload is attached.
     */
    private fun detachSdkAuction() {
        expiredReload?.let { detachExpiredReload(it) }
    }

    /**
     * Takes [owner] off the live reload slot. Returns true only when the reload keeps
     * running detached, its fill going to the warm cache.
     */
    private fun detachExpiredReload(owner: ExpiredReload): Boolean {
        // A reload that is no longer the attached one is ignored, with no state changed.
        if (expiredReload !== owner) return false
        // A fill already held by this reload goes to the warm cache, or is released
        // if it is past its deadline.
        val heldFill = heldReloadFill
        // Both slots are cleared before the fill is parked. The method returns false because the
        // reload itself has ended, even though its fill went to the warm cache.
        if (heldFill != null && liveSettingsReader().cacheEnabled) {
            heldReloadFill = null
            expiredReload = null
            // A held fill past its deadline counts as a failed reload and is released rather than
            // parked.
            if (reportHeldFillExpiry(heldFill, TelemetryMetric.AdExpired.Source.LoadPastDeadline)) {
                trackExpiredReload(
                    TelemetryMetric.ExpiredAdReload.Outcome.Failed,
                    owner.attempt, owner.expired.telemetry,
                )
                releaseUnheldFill(heldFill)
            } else {
                trackExpiredReload(
                    TelemetryMetric.ExpiredAdReload.Outcome.Filled,
                    owner.attempt, owner.expired.telemetry,
                    heldFill.telemetry,
                )
                parkOrDiscardSdkFill(heldFill, adLoader)
            }
            releaseAppLifecycleIfUnneeded()
            return false
        }
        if (!liveSettingsReader().cacheEnabled) {
            // Cache off: a running first-try reload load is cancelled with the reload.
            if (owner.retryAtElapsedRealtime == null && isRunning(lastLoadJob)) {
                lastLoadJob?.cancel()
                lastLoadJob = null
                loadToken?.finish()
                loadToken = null
            }
            logger.i("Expired ad reload cancelled; the warm cache is off")
            cancelExpiredReload(owner)
            return false
        }
        // There is one detached slot. Before the previous detached reload is cancelled, its job is
        // cancelled and its token finished so no coordinator slot is left held.
        expiredReload = null
        owner.detached = true
        val previous = detachedReload
        detachedReload = owner
        if (previous != null) {
            detachedLoadJob?.cancel()
            detachedLoadJob = null
            detachedLoadToken?.finish()
            detachedLoadToken = null
            cancelExpiredReload(previous)
        }
        // A running first-try load moves to the detached slot with its token.
        if (owner.retryAtElapsedRealtime == null && isRunning(lastLoadJob)) {
            detachedLoadJob = lastLoadJob
            detachedLoadToken = loadToken
            lastLoadJob = null
            loadToken = null
        }
        logger.i("Expired ad reload detached; its fill goes to the warm cache")
        return true
    }
}
