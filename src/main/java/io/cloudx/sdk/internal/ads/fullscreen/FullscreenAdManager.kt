package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdExpirationListener
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.ExpiredAdReloadControl
import io.cloudx.sdk.internal.ads.LoadMarker
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.FillTtl
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.config.MAX_EXPIRED_AD_RELOAD_RETRIES
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.common.service.isProcessStarted
import io.cloudx.sdk.internal.common.service.processLifecycleEvents
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.telemetry.AdapterCloseReason
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.toAdTypeOrNull
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.Pair
import kotlin.collections.ArrayDeque
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs a fullscreen ad unit's loads and holds the ad they produce. Publisher loads may adopt a
 * coordinator fill. Expired reloads and show-recovery loads run beside them with their own
 * coordinator tokens.
 */
internal class FullscreenAdManager<Wrapper : FullscreenAdWrapper<WrapperEvent>, WrapperEvent>(
    tag: String,
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
    internal val adLoader: AdLoader<Wrapper>,
    internal val tryHandleCurrentEvent: (WrapperEvent) -> FullscreenAdEvent?,
    internal val eventError: (WrapperEvent) -> CloudXError?,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val showConfirmationTimeoutMs: Long = SHOW_CONFIRMATION_TIMEOUT_MS,
    private val showStallTimeoutMs: Long = 0L,
    internal val hostActivityObserver: HostActivityObserver = ApplicationHostActivityObserver,
    private val cacheEnabledProvider: () -> Boolean = { false },
    private val fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    private val maxConcurrentLoads: Int = 0,
    private val preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    liveSettings: (() -> AdUnitLiveSettings)? = null,
    private val appLifecycleEvents: Flow<Lifecycle.Event>? = null,
    // The process owner reads INITIALIZED until it is attached; ProcessStartedCheck then asks
    // AppForeground, as processLifecycleEvents() does.
    internal val appInForeground: () -> Boolean = ProcessStartedCheck,
    private val sdkAdLoaderFactory: (() -> AdLoader<Wrapper>)? = null,
) : CloudXFullscreenAd<CloudXFullscreenAdListener>, ExpiredAdReloadControl {
    internal val logger = CXLogger.forAdUnit(tag, adUnitId)
    internal val coordinator = AdUnitCoordinators.forAdUnit(adUnitId)
    private val scope = ThreadUtils.createMainScope(tag)

    private val fillAdType = adFormat.toAdTypeOrNull()
    // Without a live settings source, the constructor values are frozen into a fixed reader.
    internal val liveSettingsReader = liveSettings ?: AdUnitLiveSettings.fixed(
        cacheEnabled = cacheEnabledProvider,
        maxConcurrentLoads = maxConcurrentLoads,
        preload = preloadConfig,
        showConfirmationTimeoutMs = showConfirmationTimeoutMs,
        showStallTimeoutMs = showStallTimeoutMs,
    )

    init {
        // The coordinator reads the cache gate through the live settings reader, so a later
        // settings change takes effect without rebuilding this manager.
        coordinator.cacheEnabledProvider = AdUnitLiveSettings.cacheGate(liveSettingsReader)
    }

    // Zero means no request start is recorded. load() sets it only from zero, so retry loads keep
    // the first start time.
    private val loadStartTimeMs = AtomicLong(0L)
    private val pendingCachedLoads = kotlin.collections.ArrayDeque<CloudXAd>()
    private val readinessResumePending = AtomicBoolean(false)

    // Bid deadlines are enforced only while expired-ad reload is off.
    private val bidDeadlineEnforced = { !expiredAdReloadEnabled() }

    /** Tracks show lifecycle job */
    private var lastShowJob: Job? = null

    /** Tracks load lifecycle work */
    private var lastLoadJob: Job? = null
    private var lastLoadedAd: LoadedAd<out Wrapper>? = null
    private var lastLoadedSnapshot: AdLoadTelemetry? = null

    private var heldAdEventsJob: Job? = null
    private var expiryJob: Job? = null
    private var recoveryLoadToken: AdUnitCoordinator.LoadToken? = null
    private var queuedLoadWhileShowing = false

    private var adVisible = false
    private var appStopped = false
    private var deferredExpiredReload: LoadedAd<out Wrapper>? = null
    private var detachedLoadJob: Job? = null
    private var detachedLoadToken: AdUnitCoordinator.LoadToken? = null
    private var detachedReload: ExpiredReload? = null
    private var expiredReload: ExpiredReload? = null
    private var expiryHandledFor: Wrapper? = null
    private var expiryLossReportedFor: Wrapper? = null
    private var expiryMetricReportedFor: Wrapper? = null
    private var fillFromUnsolicitedReload = false
    private var heldReloadFill: LoadedAd<out Wrapper>? = null
    internal var hideDelivered = false
    @Volatile private var idleReloadPausedFor: Wrapper? = null
    private var isDestroyed = false
    private var lifecycleJob: Job? = null
    private var loadSincePendingReloadFailure = false
    private var loadToken: AdUnitCoordinator.LoadToken? = null
    internal var pendingReloadFailure: Pair<ExpiredReload, CloudXError>? = null
    internal var showDisplayed = false
    private var showRecovery: ShowRecovery? = null
    private var showStartTimeMs = 0L
    private var shownAtUptimeMs = 0L
    @Volatile private var touchedSinceFill = false
    private var visibleAdTelemetry: AdLoadTelemetry? = null

    override var listener: CloudXFullscreenAdListener? = null

    override var revenueListener: CloudXAdRevenueListener? = null

    override var expirationListener: CloudXAdExpirationListener? = null

    @Volatile private var expiredAdReloadDisabled: Boolean = false

    // This is one-way; nothing here turns expired-ad reload back on for this instance.
    override fun disableExpiredAdReload() {
        expiredAdReloadDisabled = true
    }

    // Both conditions must hold: the local opt-out is absent, and the live settings allow reload.
    internal fun expiredAdReloadEnabled(): Boolean =
        !expiredAdReloadDisabled && liveSettingsReader().expiredAdReloadEnabled

    override fun load() {
        if (isDestroyed) {
            logger.w("load() called after destroy()")
            return
        }

        // This is set before the show and in-flight checks, so a load that is queued or rejected
        // still counts as touched.
        touchedSinceFill = true

        // If showing, queue the load for after dismissal.
        showRecovery?.let { recovery ->
            if (recovery.waiting) {
                // Only one load is queued while showing; later calls are rejected and counted as
                // in-flight rejections.
                if (queuedLoadWhileShowing) {
                    logger.w("Load already queued while showing, ignoring duplicate")
                    TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadRejectedInflight(adUnitId))
                    return
                }
                queuedLoadWhileShowing = true
                logger.i("Ad is showing, queuing load request until dismissal")
                TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadQueuedWhileShowing(adUnitId))
                return
            }
        }

        // This records that the app asked to load again after an expired reload failed.
        if (pendingReloadFailure != null) loadSincePendingReloadFailure = true

        // Record request start (keep start across retry loads)
        loadStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())

        // A reload that is waiting to retry is dropped if reload was turned off meanwhile, so this
        // call becomes a normal load.
        expiredReload?.let { reload ->
            if (reload.retryAtElapsedRealtime != null && !expiredAdReloadEnabled()) {
                logger.i("Expired ad reload turned off during its retry wait; loading normally")
                cancelExpiredReload(reload)
            }
        }

        // No show in progress: serve the held ad if it is still usable.
        if (!lastShowJob.isUnfinished) {
            // Serve the real latched ad only if it's confirmed ready and not expired.
            lastLoadedAd?.let { held ->
                if (held.wrapper.isLatchedReady && !held.isPartnerExpired()) {
                    // Expiry handling runs only when reload is enabled and no expired reload
                    // exists. A paused idle reload for this same wrapper is resumed; otherwise
                    // expiry is handled once per wrapper.
                    if (expiredAdReloadEnabled() && expiredReload == null) {
                        if (idleReloadPausedFor === held.wrapper) {
                            resumeIdleReload(held.wrapper)
                        } else if (held.wrapper.isExpired &&
                            expiryHandledFor !== held.wrapper) {
                            onHeldAdExpired(held)
                        }
                    }
                    // The calls above run before this check. Serve only if the same wrapper is
                    // still the held one; otherwise fall through and load fresh.
                    if (lastLoadedAd?.wrapper === held.wrapper) {
                        serveHeldAd(held)
                        return
                    }
                } else {
                    // A held ad that is not latched ready, or that the partner reports expired, is
                    // discarded instead of served.
                    discardStaleHeldAd(held)
                }
            }
            // No held ad to serve: detach the SDK auction and fall through to a normal load.
            detachSdkAuction()
        }

        // A running expired-ad reload does not block this call. Any other running load rejects it.
        if (lastLoadJob.isRunning && expiredReload == null) {
            logger.w("Ad already loading")
            TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadRejectedInflight(adUnitId))
            return
        }

        // A show can still be unfinished without a waiting recovery; the load is queued the same
        // way as above.
        if (lastShowJob.isUnfinished) {
            // Ad is showing, queue this load request for after dismissal
            if (queuedLoadWhileShowing) {
                logger.w("Load already queued while showing, ignoring duplicate")
                TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadRejectedInflight(adUnitId))
                return
            }
            queuedLoadWhileShowing = true
            logger.i("Ad is showing, queuing load request until dismissal")
            TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadQueuedWhileShowing(adUnitId))
            return
        }

        performLoad()
    }

    private fun performLoad(
        intent: LoadIntent = LoadIntent.PUBLISHER,
        reload: ExpiredReload? = null,
        recovery: ShowRecovery? = null,
    ) {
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
            if (wrapper != null && wrapper.isExpired) {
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
                wrapper.lastErrorEvent.value?.code == CloudXErrorCode.ADAPTER_AD_EXPIRED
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
                !wrapper.isAdapterReady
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
                reload?.let { LoadMarker(LoadMarker.EXPIRED_RELOAD, ++it.attempt) }
            LoadIntent.SHOW_RECOVERY -> LoadMarker(LoadMarker.SHOW_RECOVERY, 1)
            else -> null
        }
        logger.i(
            retryMarker?.let { "Starting ${it.reason} (attempt ${it.attempt})" }
                ?: "Starting ad load"
        )

        // Second-gate loads never reach the latency log, so their start time is left at 0.
        val startMs = if (passesSecondGate) 0L else loadStartTimeMs.get()
        val loadJob = scope.launch {
            performLoadJob(retryMarker, intent, reload, recovery, token, request, startMs, passesSecondGate)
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
        TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadServedCached(adUnitId))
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
            if (ad.wrapper.isExpired) TelemetryMetric.AdExpired.Source.StaleOnReload
            else TelemetryMetric.AdExpired.Source.TimerElapsed
        )
        destroyLastLoadedAd()
    }

    /** True when the adapter's last error says the partner expired the ad. */
    internal fun LoadedAd<out Wrapper>.isPartnerExpired(): Boolean =
        wrapper.lastErrorEvent.value?.code ==
            CloudXErrorCode.ADAPTER_AD_EXPIRED

    /** True when the fill is past its bid deadline and that deadline is enforced. */
    internal fun Wrapper.pastEnforcedDeadline(): Boolean =
        isExpired && bidDeadlineEnforced()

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
            if (owner.retryAtElapsedRealtime == null && lastLoadJob.isRunning) {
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
        if (owner.retryAtElapsedRealtime == null && lastLoadJob.isRunning) {
            detachedLoadJob = lastLoadJob
            detachedLoadToken = loadToken
            lastLoadJob = null
            loadToken = null
        }
        logger.i("Expired ad reload detached; its fill goes to the warm cache")
        return true
    }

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
        return ad.wrapper.isLatchedReady && !ad.isPartnerExpired() && !lastShowJob.isRunning
    }

    /**
     * Deposits an SDK auction fill for reuse when eligible; otherwise reports its expiry
     * or loss and releases it.
     */
    private fun parkOrDiscardSdkFill(fill: LoadedAd<out Wrapper>, loader: AdLoader<Wrapper>) {
        // Only auction fills can be deposited; when the deposit is declined, the fill is reported
        // as expired or lost before release.
        if (fill.origin == AdOrigin.CLOUDX_AUCTION && depositFillIfEligible(fill, "sdk_reload")) return
        if (fill.origin == AdOrigin.CLOUDX_AUCTION) {
            if (fill.wrapper.isExpired) {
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
            TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadRejectedConcurrency(adUnitId, cap))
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

    override fun show(activity: Activity, placement: String?, customData: String?) {
        // Set before any rejection, so even a failed show call counts as a touch since the last
        // fill.
        touchedSinceFill = true

        // A recovery attempt is still waiting: reject the show.
        if (showRecovery?.waiting == true) {
            logger.w("Ad already displaying")

            // Failure callbacks go through the scope, so they reach the listener after this call
            // has returned.
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(adFormat, adUnitId, placement, customData = customData),
                    CloudXErrorCode.AD_ALREADY_SHOWING.toCloudXError()
                )
            }

            return
        }

        // Check if ad is loaded
        val exisingLoadedAd = lastLoadedAd
        if (exisingLoadedAd == null) {
            logger.w("Ad not loaded")
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(adFormat, adUnitId, placement, customData = customData), CloudXErrorCode.AD_NOT_READY.toCloudXError()
                )
            }
            return
        }

        // Check if ad is being shown
        if (lastShowJob.isRunning) {
            logger.w("Ad already displaying")
            scope.launch {
                listener?.onAdDisplayFailed(
                    exisingLoadedAd.ad.withPlacement(placement, customData), CloudXErrorCode.AD_ALREADY_SHOWING.toCloudXError()
                )
            }
            return
        }

        // Check whether ad is expired — both the wrapper's own expiry (unless expired ads are
        // reloaded) and the partner-reported expiry.

        if (!(exisingLoadedAd.wrapper.isExpired && !expiredAdReloadEnabled()) && !exisingLoadedAd.isPartnerExpired()) {
            // The show goes ahead unless the wrapper has expired with expired-ad reload off, or
            // the partner reports the ad expired. An expired wrapper can still be shown when
            // reload is enabled.
            disarmExpiry()

            // Report the expiry once per wrapper when the ad is shown past its expiration.
            if (exisingLoadedAd.wrapper.isExpired && expiryHandledFor !== exisingLoadedAd.wrapper) {
                // Compared by identity, so the expiry is reported at most once for a given
                // wrapper, even across repeated show calls.
                expiryHandledFor = exisingLoadedAd.wrapper
                reportExpiry(
                    exisingLoadedAd,
                    TelemetryMetric.AdExpired.Source.TimerElapsed,
                    lossNow = false
                )
            }

            // Show
            val showCalledAtUptimeMs = timeProvider.uptimeMillis()
            showStartTimeMs = showCalledAtUptimeMs
            shownAtUptimeMs = showCalledAtUptimeMs
            showDisplayed = false
            val limitMs = showRecoveryLimitMs()
            // The limit is read once here. A later change to live settings does not affect this
            // show or its recovery.
            val recoveryRequested = limitMs != null
            // Show recovery is switched on, but caching is off.
            val liveSettings = liveSettingsReader()
            // Passed to the show so it can tell when recovery was requested in settings but is off
            // because caching is off.
            val recoveryOffByCache = liveSettings.showRecoveryEnabled && !liveSettings.cacheEnabled
            val job = scope.launch {
                try {
                    // The loaded ad is destroyed once the show, and any recovery, has ended.
                    val end = show(
                        exisingLoadedAd,
                        activity,
                        placement,
                        customData,
                        recoverable = recoveryRequested,
                        recoveryOffByCache = recoveryOffByCache
                    )

                    // Recovery runs only when the display ended dead and a limit was captured at
                    // show time.
                    if (end is ShowEnd.Dead && limitMs != null) {
                        recoverShow(end, exisingLoadedAd, activity, placement, customData, limitMs, showCalledAtUptimeMs)
                    }
                } finally {
                    // In finally, so the ad is destroyed when the show or recovery completes,
                    // throws or is cancelled.
                    destroyLastLoadedAd()
                }
            }
            // Also runs on cancellation. The order is kept: settle the captured reload failure,
            // install any held fill, then drain the queued load.
            job.invokeOnCompletion {
                // Runs however the show job ends: settles a reload failure captured mid-show,
                // installs a reload fill held across the show, then drains a queued load.
                settlePendingReloadFailure()
                installHeldReloadFillIfPending()
                drainQueuedLoadIfPending()
            }
            // Assigned after launch. The isRunning check above uses it to reject a second show
            // while this one is running.
            lastShowJob = job
        } else {
            // Expired: report it, drop the ad and fail the show
            logger.w("Ad is expired")

            // Built before the ad is destroyed, because the failure callback runs later.
            val ad = exisingLoadedAd.ad.withPlacement(placement, customData)
            reportExpiry(exisingLoadedAd, TelemetryMetric.AdExpired.Source.ShowPastDeadline)
            // Applies only when the telemetry carries an auction id.
            exisingLoadedAd.telemetry?.auction?.auctionId?.let { adLoader.clearAuctionDedup(it) }
            destroyLastLoadedAd()
            scope.launch {
                listener?.onAdDisplayFailed(ad, CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError())
            }
        }
    }

    /**
     * Runs [loadedAd] through the display and reports how that display ended.
     */
    private suspend fun show(
        loadedAd: LoadedAd<out Wrapper>,
        activity: Activity,
        placement: String?,
        customData: String?,
        recoverable: Boolean,
        recoveryOffByCache: Boolean = false,
        onSeen: (() -> Unit)? = null
    ): ShowEnd = coroutineScope {
        // coroutineScope makes this suspend until every child started by the session has finished.
        FullscreenAdShowSession(
            this@FullscreenAdManager,
            loadedAd,
            placement,
            activity,
            customData,
            onSeen,
            recoverable,
            recoveryOffByCache
        ).run(this)
    }

    // Returns null unless recovery and caching are both enabled. For example, with timeout 5000
    // and both flags on, it returns 5000. With caching off, it returns null.
    private fun showRecoveryLimitMs(): Long? {
        val settings = liveSettingsReader()
        return settings.showRecoveryTimeoutMs.takeIf { settings.showRecoveryEnabled && settings.cacheEnabled }
    }

    /**
     * Recovers a show whose ad the network dropped: waits for a replacement fill (from a
     * dedicated load or from the in-flight expired ad reload) and shows it, or fails the show.
     *
     * A negative [limitMs] waits without a limit; otherwise the wait is bounded by what remains
     * of [limitMs] since [showCalledAtUptimeMs].
     */
    private suspend fun recoverShow(
        dead: ShowEnd.Dead,
        loadedAd: LoadedAd<out Wrapper>,
        activity: Activity,
        placement: String?,
        customData: String?,
        limitMs: Long,
        showCalledAtUptimeMs: Long,
    ) {
        val recovery = ShowRecovery()
        showRecovery = recovery
        var reported = false

        // Tracks the recovery outcome exactly once; later calls are no-ops.
        fun report(outcome: TelemetryMetric.ShowRecovery.Outcome, takenOverAd: LoadedAd<out Wrapper>? = null) {
            if (reported) return
            reported = true
            trackShowRecovery(outcome, recovery, loadedAd, dead.error, showCalledAtUptimeMs, takenOverAd)
        }

        var handed: LoadedAd<out Wrapper>? = null
        var timedOut = false
        try {
            // After destroy nothing is awaited, so handed stays null and the outcome is Destroyed.
            if (!isDestroyed) {
                // A fill held from an earlier reload may already serve this recovery.
                takeHeldReloadFill(recovery)
                val reload = expiredReload
                if (!recovery.fill.isCompleted) {
                    if (reload == null) {
                        logger.i("Ad network dropped the ad; loading a replacement for this show")
                        performLoad(LoadIntent.SHOW_RECOVERY, recovery = recovery)
                    } else {
                        logger.i("Ad network dropped the ad; waiting on the expired ad reload for this show")
                        recovery.viaExpiryReload = reload
                        // Start the scheduled attempt now instead of waiting out its backoff.
                        if (reload.retryAtElapsedRealtime != null) startReloadAttempt(reload)
                    }
                }
                if (limitMs < 0L) {
                    handed = recovery.fill.await()
                } else {
                    // Only the remainder of the show's time budget is waited.
                    val remaining = limitMs - (timeProvider.uptimeMillis() - showCalledAtUptimeMs)
                    val settled = Ref.BooleanRef()
                    // For example, limitMs 5000 with the show called at 1000 and now 4000 leaves
                    // 2000 ms to wait.
                    handed = if (remaining > 0L) {
                        withTimeoutOrNull(remaining) {
                            awaitShowRecoveryFill(recovery, settled)
                        }
                    } else {
                        null
                    }
                    // Also true when the budget was already spent and nothing was awaited.
                    timedOut = !settled.element
                }
            }
        } catch (error: CancellationException) {
            // The outcome is tracked before cancellation propagates, and the exception is rethrown
            // so cancellation is not swallowed.
            report(TelemetryMetric.ShowRecovery.Outcome.Destroyed)
            throw error
        } finally {
            // Clears the waiting flag on every exit, including timeout and cancellation.
            recovery.waiting = false
        }

        // Only a fill that is still the handed-over one is shown; if the handover was taken back
        // or replaced while waiting, this counts as no replacement.
        val shown = handed?.takeIf { recovery.handedOver === it }
        if (shown != null) {
            // Cleared only if still ours; a newer show may have registered its own recovery.
            if (showRecovery === recovery) {
                showRecovery = null
            }
            if (!activity.isFinishing && !activity.isDestroyed && !isDestroyed && appInForeground()) {
                holdRecoveredFill(shown)
                recovery.handedOver = null
                recovery.reloadFilled?.let { reloadFilled ->
                    expirationListener?.onExpiredAdReloaded(reloadFilled.expired.ad, shown.ad)
                }
                // The expiration listener runs integrator code, so destroy and activity state are
                // checked again afterwards.
                if (isDestroyed) {
                    report(TelemetryMetric.ShowRecovery.Outcome.Destroyed, shown)
                    return
                }
                if (!activity.isFinishing && !activity.isDestroyed && appInForeground()) {
                    // expiryHandledFor ensures each wrapper's expiry is reported at most once.
                    if (expiredAdReloadEnabled() && shown.wrapper.isExpired && expiryHandledFor !== shown.wrapper) {
                        expiryHandledFor = shown.wrapper
                        reportExpiry(shown, TelemetryMetric.AdExpired.Source.TimerElapsed, false)
                    }
                    // The show's start stays at the original show call, so its timing includes the
                    // recovery wait.
                    showStartTimeMs = showCalledAtUptimeMs
                    shownAtUptimeMs = timeProvider.uptimeMillis()
                    showDisplayed = false
                    try {
                        show(shown, activity, placement, customData, false, onSeen = {
                            report(TelemetryMetric.ShowRecovery.Outcome.Shown, shown)
                        })
                    } catch (error: CancellationException) {
                        report(TelemetryMetric.ShowRecovery.Outcome.Destroyed, shown)
                        throw error
                    }
                    // Only counts when the show ended without being displayed.
                    report(TelemetryMetric.ShowRecovery.Outcome.Failed, shown)
                    return
                }
                // The fill held above is not shown, so it stops being the loaded ad and is parked
                // or discarded.
                if (lastLoadedAd === shown) {
                    lastLoadedAd = null
                    lastLoadedSnapshot = null
                    parkOrDiscardSdkFill(shown, recovery.loader)
                }
                report(TelemetryMetric.ShowRecovery.Outcome.Backgrounded, shown)
            } else {
                recovery.handedOver?.let { handedOver ->
                    recovery.handedOver = null
                    if (isDestroyed) {
                        // After destroy the fill is released rather than parked for later use.
                        releaseUnheldFill(handedOver, recovery.loader)
                    } else {
                        parkOrDiscardSdkFill(handedOver, recovery.loader)
                    }
                }
                report(
                    if (isDestroyed) TelemetryMetric.ShowRecovery.Outcome.Destroyed
                    else TelemetryMetric.ShowRecovery.Outcome.Backgrounded,
                    shown,
                )
            }
        } else {
            // No fill arrived, so this show stops waiting on the expired ad reload.
            recovery.viaExpiryReload?.let { reload ->
                if (showRecovery === recovery) {
                    showRecovery = null
                }
                detachExpiredReload(reload)
            }
            recovery.handedOver?.let { handedOver ->
                recovery.handedOver = null
                if (showRecovery === recovery) {
                    showRecovery = null
                }
                parkOrDiscardSdkFill(handedOver, recovery.loader)
            }
            report(
                when {
                    isDestroyed -> TelemetryMetric.ShowRecovery.Outcome.Destroyed
                    timedOut -> TelemetryMetric.ShowRecovery.Outcome.TimedOut
                    else -> TelemetryMetric.ShowRecovery.Outcome.Failed
                }
            )
        }

        // Every path that did not end in a show attempt or destroy after handover ends here,
        // including backgrounded recoveries, and the display failure reports the original drop
        // error.
        logger.w("No replacement for the dropped ad")
        recordMethodShow(
            telemetry = loadedAd.telemetry,
            winningBidderWire = loadedAd.winningBidderWireName,
            error = dead.error,
            userError = false,
        )
        listener?.onAdDisplayFailed(loadedAd.ad.withPlacement(placement, customData), dead.error)
    }

    private fun trackShowRecovery(
        outcome: TelemetryMetric.ShowRecovery.Outcome,
        recovery: ShowRecovery,
        deadAd: LoadedAd<out Wrapper>,
        error: CloudXError,
        showCalledAtUptimeMs: Long,
        replacement: LoadedAd<out Wrapper>?,
    ) {
        // Telemetry may be null. Missing payloads are reported as empty strings.
        val telemetry = deadAd.telemetry
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.ShowRecovery(
                telemetry?.auction,
                telemetry?.auctionPayload ?: "",
                telemetry?.bidPayload ?: "",
                telemetry?.mediatorAttemptPayload ?: "",
                outcome,
                timeProvider.uptimeMillis() - showCalledAtUptimeMs,
                if (recovery.viaExpiryReload != null) {
                    TelemetryMetric.ShowRecovery.Source.ExpiredReload
                } else {
                    TelemetryMetric.ShowRecovery.Source.Auction
                },
                error.toTelemetryError(),
                replacement?.telemetry?.auction?.auctionId ?: "",
            )
        )
    }

    /** Hands a fill already held by the expired reload over to [recovery], if one is usable. */
    private fun takeHeldReloadFill(recovery: ShowRecovery) {
        val reload = expiredReload ?: return
        val fill = heldReloadFill ?: return
        // Cleared before the usability check, so a held reload fill is handed over at most once,
        // even when it proves unusable.
        heldReloadFill = null
        // Set on both paths, so recovery telemetry reports ExpiredReload as its source even when
        // this fill is rejected.
        recovery.viaExpiryReload = reload
        val error = unusableReloadFillError(fill)
        if (error != null) {
            releaseUnheldFill(fill)
            onExpiredReloadAttemptFailed(reload, error)
            return
        }
        // The reload is forgotten only for a usable fill; on the error path it stays for
        // onExpiredReloadAttemptFailed.
        expiredReload = null
        trackExpiredReload(
            TelemetryMetric.ExpiredAdReload.Outcome.Filled,
            reload.attempt,
            reload.expired.telemetry,
            fill.telemetry,
        )
        recovery.reloadFilled = reload
        handOverRecoveryFill(recovery, fill)
    }

    private fun holdRecoveredFill(fill: LoadedAd<out Wrapper>) {
        // Matches the enforcement that armExpiry gives a held wrapper.
        fill.wrapper.setBidDeadlineEnforcement(bidDeadlineEnforced)
        lastLoadedAd = fill
        lastLoadedSnapshot = fill.telemetry
        fillFromUnsolicitedReload = false
        hideDelivered = false
        installAdQualityRevoker(fill)
        coordinator.onPublisherLoadSuccess()
    }

    /**
     * Hand [fill] to the owed show. When the quality gate is present, a revoker is installed on the
     * wrapper first so that a revoking verdict releases the fill while it is still only handed over.
     */
    private fun handOverRecoveryFill(recovery: ShowRecovery, fill: LoadedAd<out Wrapper>) {
        recovery.handedOver = fill
        if (AdQualityGateHolder.get() != null) {
            // lateinit lets the lambda refer to itself, so a stale revoke can forward this same
            // revoker along with the wrapper.
            lateinit var revoker: (String) -> Unit
            revoker = { adInstanceId ->
                ThreadUtils.runOnMain {
                    // Identity check: once the show has taken the fill or the handover was
                    // cleared, the revoke is forwarded instead of releasing the fill here.
                    if (recovery.handedOver === fill) {
                        // Still only handed over: release the fill here.
                        recovery.handedOver = null
                        releaseUnheldFill(fill, recovery.loader)
                    } else {
                        fill.wrapper.forwardStaleRevoke(revoker, adInstanceId)
                    }
                }
            }
            // Installed before the fill completes below, so a revoke that arrives between handover
            // and show still finds the revoker on the wrapper.
            fill.wrapper.adQualityRevoker = revoker
        }
        recovery.fill.complete(fill)
    }

    /** A recovery fill: handed to the waiting show, or parked when the show has already ended. */
    internal fun onShowRecoveryFilled(
        recovery: ShowRecovery,
        fill: LoadedAd<out Wrapper>,
        loader: AdLoader<Wrapper>,
    ) {
        // The fill is handed over only if the show is still waiting and its result is unset;
        // otherwise it is parked or discarded.
        if (recovery.waiting && !recovery.fill.isCompleted) {
            handOverRecoveryFill(recovery, fill)
        } else {
            // Cleared only if this is still the current recovery, so a newer one is not dropped.
            if (showRecovery === recovery) showRecovery = null
            logger.i("Show recovery filled after its show ended; parking the fill")
            parkOrDiscardSdkFill(fill, loader)
        }
    }

    // Only a recovery still waiting on this exact reload qualifies.
    private fun recoveryWaitingOn(reload: ExpiredReload): ShowRecovery? =
        showRecovery?.takeIf { it.waiting && it.viaExpiryReload === reload && !it.fill.isCompleted }

    /** The recovery failed: settle a waiting fill to null and forget the recovery. */
    private fun onShowRecoveryFailed(recovery: ShowRecovery) {
        if (recovery.waiting) {
            recovery.fill.complete(null)
        }
        if (showRecovery === recovery) showRecovery = null
    }

    /** (Re)arms the expiry bookkeeping for a freshly held ad — see `expiryJob` / `heldAdEventsJob`. */
    private fun armExpiry(loadedAd: LoadedAd<out Wrapper>) {
        // Disarming first ensures no timer or observer from an earlier ad outlives it.
        disarmExpiry()
        loadedAd.wrapper.setBidDeadlineEnforcement(bidDeadlineEnforced)
        observeHeldAdEvents(loadedAd)
        if (loadedAd.wrapper.deadline == null) {
            releaseAppLifecycleIfUnneeded()
        } else {
            // The lifecycle observer must exist before any expiry timer is armed.
            observeAppLifecycle()
            // While the app is stopped no timer is armed; onAppStarted arms it later.
            if (!appStopped) scheduleExpiryTimer(loadedAd)
        }
    }

    /** Cancels the expiry timer and the held-ad event observer. */
    private fun disarmExpiry() {
        idleReloadPausedFor = null
        expiryJob?.cancel()
        expiryJob = null
        heldAdEventsJob?.cancel()
        heldAdEventsJob = null
    }

    /** (Re)schedules the expiry timer for [loadedAd]; does nothing when it carries no deadline. */
    private fun scheduleExpiryTimer(loadedAd: LoadedAd<out Wrapper>) {
        val deadline = loadedAd.wrapper.deadline ?: return  // no deadline → nothing to enforce
        // At most one expiry timer runs at a time.
        expiryJob?.cancel()
        expiryJob = scope.launch {
            expiryTimer(deadline, loadedAd)
        }
    }

    /**
     * Listens to the held wrapper's events. An expiry error already reported before the observer
     * started is handled right away.
     */
    private fun observeHeldAdEvents(
        loadedAd: LoadedAd<out Wrapper>,
    ) {
        // UNDISPATCHED enters the collector synchronously, so no event emitted after this call is missed.
        heldAdEventsJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            observeHeldAdEventsBody(loadedAd)
        }
        // Checked after the collector is live.
        val expiredAt = loadedAd.wrapper.lastErrorEvent.value
        if (expiredAt != null && expiredAt.code == CloudXErrorCode.ADAPTER_AD_EXPIRED) {
            // Launched rather than called inline, so the expiry is handled after arming has
            // returned.
            scope.launch { onHeldAdExpired(loadedAd) }
        }
    }

    /**
     * Tracks app fore/backgrounding so expiry timers only run while the app is in the foreground:
     * entering the background cancels armed timers, entering the foreground re-arms them.
     */
    private fun observeAppLifecycle() {
        // Only one lifecycle observer ever runs; a non-null job means it is already live.
        if (lifecycleJob != null) return
        appStopped = !appInForeground()
        lifecycleJob = scope.launch {
            // Re-sample at collection: the state may have changed since the seed above.
            val foreground = appInForeground()
            // The handlers run only when the re-sampled state differs from the seed.
            if (!foreground != appStopped) {
                if (!foreground) onAppStopped() else onAppStarted()
            }
            (appLifecycleEvents ?: processLifecycleEvents()).collect { event ->
                when (event) {
                    Lifecycle.Event.ON_STOP -> onAppStopped()
                    Lifecycle.Event.ON_START -> onAppStarted()
                    else -> Unit
                }
            }
        }
    }

    /**
     * Stops the lifecycle observer when no reload is pending and no held ad still has an unhandled
     * deadline.
     */
    private fun releaseAppLifecycleIfUnneeded() {
        val job = lifecycleJob ?: return
        val held = lastLoadedAd
        // The observer is kept while any reload is pending or a held ad has a deadline whose
        // expiry is not yet handled.
        if (
            expiredReload != null ||
            detachedReload != null ||
            deferredExpiredReload != null ||
            (held != null && held.wrapper.deadline != null && expiryHandledFor !== held.wrapper)
        ) {
            return
        }
        lifecycleJob = null
        job.cancel()
    }

    internal fun onAppStopped() {
        appStopped = true
        // Expiry timers must not go off in the background.
        expiryJob?.cancel()
        expiryJob = null
        // Pending reload retries are cancelled; onAppStarted re-arms them.
        for (reload in listOfNotNull(expiredReload, detachedReload)) {
            // retryAtElapsedRealtime is kept, so resumeReloadRetryWait can work out the time still
            // to wait.
            reload.retryJob?.cancel()
            reload.retryJob = null
        }
    }

    internal fun onAppStarted() {
        appStopped = false
        detachedReload?.let(::resumeReloadRetryWait)
        deferredExpiredReload?.let { deferred ->
            deferredExpiredReload = null
            // Acted on only if the deferred wrapper is still the held ad.
            val held = lastLoadedAd?.takeIf { it.wrapper === deferred.wrapper }
            if (held != null) {
                // Cleared so onHeldAdExpired handles this wrapper again. The return skips the
                // remaining resume steps.
                expiryHandledFor = null
                onHeldAdExpired(deferred)
                return
            } else {
                releaseAppLifecycleIfUnneeded()
            }
        }
        idleReloadPausedFor?.let { armedFor ->
            if (!expiredAdReloadEnabled()) {
                // With reload disabled, the paused idle reload falls back to handling the held
                // ad's expiry.
                touchedSinceFill = false
                lastLoadedAd?.takeIf { it.wrapper === armedFor }?.let { held ->
                    expiryHandledFor = null
                    onHeldAdExpired(held)
                    return
                }
            } else if (touchedSinceFill && resumeIdleReload(armedFor)) {
                return
            }
        }
        // A pending expired reload takes precedence, and the held ad's timer is left alone.
        expiredReload?.let { resumeReloadRetryWait(it); return }
        val held = lastLoadedAd ?: return
        val deadline = held.wrapper.deadline ?: return
        // An unfinished show or an already running timer is left untouched.
        if (lastShowJob.isUnfinished) return
        val timer = expiryJob
        if (timer != null && timer.isActive) return
        // The deadline may have passed while the app was in the background.
        if (deadline.isExpired()) {
            onHeldAdExpired(held)
        } else {
            scheduleExpiryTimer(held)
        }
    }

    private fun resumeReloadRetryWait(reload: ExpiredReload) {
        val retryAt = reload.retryAtElapsedRealtime ?: return
        // A retry that is already armed is not armed a second time.
        if (reload.retryJob != null) return
        // Example: retry due at 10000 ms, elapsed realtime 7500 ms, so the retry is armed for 2500
        // ms. At 12000 ms the remaining time is negative and the retry runs at once.
        val remaining = retryAt - timeProvider.elapsedRealtime()
        if (remaining <= 0L) {
            onReloadRetryDue(reload)
        } else {
            armReloadRetry(reload, remaining)
        }
    }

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

    private fun depositFillIfEligible(loadedAd: LoadedAd<out Wrapper>, source: String = "preserved"): Boolean {
        val wrapper = loadedAd.wrapper
        // Only ready, unexpired ads are deposited. Missing telemetry or a null fillAdType also
        // refuses the deposit.
        if (!(wrapper.isAdapterReady && !wrapper.isExpired)) return false

        val ttl = FillTtl.of(wrapper.deadline?.remainingMs())
        val telemetry = loadedAd.telemetry ?: return false
        val adType = fillAdType ?: return false

        val entry = FillEntry.Loaded(
            wrapper,
            telemetry.auction,
            telemetry.auctionPayload,
            wrapper.bidPayload,
            telemetry.auction.auctionId.orEmpty(),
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
        wrapper.adQualityRevoker = revoker
        val deposited = coordinator.depositUncommitted(entry)
        // If the coordinator refuses the entry, the revoker is removed so it cannot later flush an
        // entry that was never held.
        if (!deposited) wrapper.adQualityRevoker = null
        return deposited
    }

    // Extra parameters are ignored.
    override fun setExtraParameter(key: String, value: Any?) {
    }

    override fun destroy() {
        // Recorded first, before any state below is cleared.
        recordAdapterClose(AdapterCloseReason.PUBLISHER_DESTROY)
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

        if (lastLoadedAd?.wrapper?.isExpired == true && neverDisplayed) {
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
        listener = null
        revenueListener = null
        // All three load tokens are finished before the scope is cancelled, which stops any
        // remaining retry and show jobs.
        loadToken?.finish()
        detachedLoadToken?.finish()
        recoveryLoadToken?.finish()
        scope.cancel()
    }

    /** State of reloading a replacement for an expired ad. */
    internal inner class ExpiredReload(val expired: LoadedAd<out Wrapper>) {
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
    internal sealed interface ShowEnd {
        object Finished : ShowEnd
        data class Dead(val error: CloudXError) : ShowEnd
    }

    /** State of recovering a fill for an in-flight `show()`. */
    internal inner class ShowRecovery {
        /**
         * Completed with the recovered fill, or cancelled when the instance is destroyed.
         */
        val fill: CompletableDeferred<LoadedAd<out Wrapper>?> = CompletableDeferred()

        var loader: AdLoader<Wrapper> = adLoader

        // True while the show waits for a recovery fill.
        var waiting: Boolean = true

        var reloadFilled: ExpiredReload? = null

        // Fill handed to the show; released on destroy unless it is still the last loaded ad.
        var handedOver: LoadedAd<out Wrapper>? = null

        var viaExpiryReload: ExpiredReload? = null
    }

    /** Body of a load coroutine: runs [loader], applies the deadline check, and either surfaces the
     *  fill or fails it; guarantees the token is released and the load-ref slots cleared on exit. */
    private suspend fun performLoadJob(
        marker: LoadMarker?,
        intent: LoadIntent,
        reload: ExpiredReload?,
        recovery: ShowRecovery?,
        token: AdUnitCoordinator.LoadToken,
        loader: AdLoader<Wrapper>,
        auctionStartMs: Long,
        sdkAuction: Boolean,
    ) {
        try {
            // The marker joins the context only for the load call; a null marker adds nothing.
            when (val result = withContext(marker ?: EmptyCoroutineContext) { loader.load(auctionStartMs) }) {
                is CXResult.Success -> {
                    val loadedAd = result.value
                    val fsWrapper = loadedAd.wrapper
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
                    if (sdkAuction && loadedAd.isPartnerExpired()) {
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

    /** Arms the wait before the next try of [reload]. */
    private fun armReloadRetry(reload: ExpiredReload, delayMs: Long) {
        reload.retryJob?.cancel()
        reload.retryJob = scope.launch { armReloadRetry(delayMs, reload) }
    }

    /** Waits [delayMs], clears the reload's retry job, then hands the reload back as due for retry. */
    private suspend fun armReloadRetry(
        delayMs: Long,
        reload: ExpiredReload,
    ) {
        delay(delayMs)
        // Cleared before onReloadRetryDue runs, so the callback never sees a retry job still set.
        reload.retryJob = null
        onReloadRetryDue(reload)
    }

    /**
     * Runs the hold-expiry timer for a loaded ad. On expiry it fires [onHeldAdExpired]. On a wake before
     * expiry it polls the deadline again while the remaining time keeps shrinking; without progress it
     * stops, allowing at most two extra 1 ms polls.
     */
    private suspend fun expiryTimer(
        deadline: BidDeadline,
        loadedAd: LoadedAd<out Wrapper>,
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

    /** Collects a held ad's event stream; an event whose error code is ADAPTER_AD_EXPIRED drops the ad. */
    private suspend fun observeHeldAdEventsBody(loadedAd: LoadedAd<out Wrapper>) {
        // Only ADAPTER_AD_EXPIRED codes act.
        val errorOf = eventError
        loadedAd.wrapper.event.collect { e ->
            if (errorOf(e)?.code == CloudXErrorCode.ADAPTER_AD_EXPIRED) {
                onHeldAdExpired(loadedAd)
            }
        }
    }

    /**
     * Awaits a [recovery]'s fill and flags the await as settled (via [settled]) once the fill has arrived.
     */
    private suspend fun awaitShowRecoveryFill(
        recovery: ShowRecovery,
        settled: Ref.BooleanRef,
    ): LoadedAd<out Wrapper>? {
        val filled = recovery.fill.await()
        // Set only once await returns; if it throws or is cancelled, settled keeps its value.
        settled.element = true
        return filled
    }

    /** Destroys the held ad and forgets it. */
    internal fun destroyLastLoadedAd() {
        val held = lastLoadedAd ?: return
        disarmExpiry()
        lastLoadedAd = null
        lastLoadedSnapshot = null
        forgetExpiryMarkers(held.wrapper)
        adLoader.release(held)
        releaseAppLifecycleIfUnneeded()
    }

    /** Releases a fill that is not the held ad through the loader that produced it. */
    private fun releaseUnheldFill(fill: LoadedAd<out Wrapper>, loader: AdLoader<Wrapper> = adLoader) {
        loader.release(fill)
    }

    /** Reports a fill's expiry once per wrapper: the EXPIRED loss and the AdExpired metric. */
    private fun reportExpiry(
        wrapper: Wrapper,
        origin: AdOrigin,
        telemetry: AdLoadTelemetry?,
        source: TelemetryMetric.AdExpired.Source,
        loader: AdLoader<Wrapper> = adLoader,
    ) {
        if (expiryMetricReportedFor === wrapper) return
        logger.d("Ad expired (${source}, origin=$origin)")
        expiryMetricReportedFor = wrapper
        expiryLossReportedFor = wrapper
        loader.trackExpiry(telemetry, source)
    }

    /**
     * Reports the held ad's expiry. With [lossNow] false only the metric is sent; the loss waits
     * for [reportDeferredExpiryLoss], since the ad may still be displayed.
     */
    internal fun reportExpiry(
        loadedAd: LoadedAd<out Wrapper>,
        source: TelemetryMetric.AdExpired.Source,
        lossNow: Boolean = true,
    ) {
        if (lossNow) {
            reportExpiry(loadedAd.wrapper, loadedAd.origin, loadedAd.telemetry, source)
            return
        }
        if (expiryMetricReportedFor === loadedAd.wrapper) return
        expiryMetricReportedFor = loadedAd.wrapper
        adLoader.trackExpiryMetric(loadedAd.telemetry, source)
    }

    /** Sends the EXPIRED loss held back by an expiry reported without it. */
    internal fun reportDeferredExpiryLoss(loadedAd: LoadedAd<out Wrapper>) {
        if (expiryMetricReportedFor !== loadedAd.wrapper || expiryLossReportedFor === loadedAd.wrapper) return
        expiryLossReportedFor = loadedAd.wrapper
        adLoader.trackExpiryLoss(loadedAd.telemetry)
    }

    /** Reports [fill]'s expiry when it is past its deadline; true when it was. */
    private fun reportHeldFillExpiry(fill: LoadedAd<out Wrapper>, source: TelemetryMetric.AdExpired.Source): Boolean {
        if (!fill.wrapper.isExpired) return false
        reportExpiry(fill.wrapper, fill.origin, fill.telemetry, source)
        return true
    }

    /** The held ad's expiry: reloads it when expired-ad reload is on, else reports it. */
    private fun onHeldAdExpired(held: LoadedAd<out Wrapper>) {
        if (isDestroyed || lastLoadedAd?.wrapper !== held.wrapper || expiryHandledFor === held.wrapper) return
        // In the background the expiry waits for the app to come back.
        if (appStopped) {
            deferredExpiredReload = held
            return
        }
        disarmExpiry()
        expiryHandledFor = held.wrapper
        if (!expiredAdReloadEnabled()) {
            // The ad stays held; a show fails it as expired.
            reportExpiry(held, TelemetryMetric.AdExpired.Source.TimerElapsed, lossNow = false)
            releaseAppLifecycleIfUnneeded()
            return
        }
        if (expiredReload != null) return
        // No interest since the fill: the reload waits for isAdReady, load or the foreground.
        if (!touchedSinceFill) {
            idleReloadPausedFor = held.wrapper
            observeAppLifecycle()
            return
        }
        startExpiredReload(held)
    }

    /** Resumes the reload paused for [wrapper]; true when a reload started. */
    private fun resumeIdleReload(wrapper: Wrapper): Boolean {
        if (isDestroyed || idleReloadPausedFor !== wrapper) return false
        idleReloadPausedFor = null
        val held = lastLoadedAd?.takeIf { it.wrapper === wrapper } ?: return false
        if (!expiredAdReloadEnabled() || expiredReload != null) return false
        startExpiredReload(held)
        return true
    }

    private fun startExpiredReload(held: LoadedAd<out Wrapper>) {
        logger.i("Held ad expired; reloading a replacement")
        val reload = ExpiredReload(held)
        expiredReload = reload
        reportExpiry(held, TelemetryMetric.AdExpired.Source.TimerElapsed, lossNow = false)
        observeAppLifecycle()
        startReloadAttempt(reload)
    }

    private fun startReloadAttempt(reload: ExpiredReload) {
        reload.retryJob?.cancel()
        reload.retryJob = null
        reload.retryAtElapsedRealtime = null
        performLoad(LoadIntent.EXPIRED_RELOAD, reload = reload)
    }

    private fun onReloadRetryDue(reload: ExpiredReload) {
        if (isDestroyed || (reload !== expiredReload && reload !== detachedReload)) return
        // In the background the retry waits; onAppStarted arms it again.
        if (appStopped) return
        startReloadAttempt(reload)
    }

    /** Waits 1, 2, 4 … seconds, capped at [MAX_EXPIRED_RELOAD_RETRY_WAIT_S], before the next try. */
    private fun scheduleReloadRetry(reload: ExpiredReload) {
        val waitS = (1L shl (reload.failedTries - 1).coerceIn(0, 6)).coerceAtMost(MAX_EXPIRED_RELOAD_RETRY_WAIT_S)
        reload.retryAtElapsedRealtime = timeProvider.elapsedRealtime() + waitS * 1000L
        logger.i("Expired ad reload failed; retrying in ${waitS}s")
        if (!appStopped) armReloadRetry(reload, waitS * 1000L)
    }

    private fun onExpiredReloadAttemptFailed(reload: ExpiredReload, error: CloudXError) {
        reload.lastError = error
        reload.failedTries++
        trackExpiredReload(TelemetryMetric.ExpiredAdReload.Outcome.Failed, reload.attempt, reload.expired.telemetry)
        if (isDestroyed || (reload !== expiredReload && reload !== detachedReload)) return
        if (reload.failedTries > MAX_EXPIRED_AD_RELOAD_RETRIES) {
            logger.w("Expired ad reload gave up after ${reload.failedTries} tries")
            cancelExpiredReload(reload)
            return
        }
        // While the expired ad shows, the failure is settled once the show ends.
        if (reload === expiredReload && lastShowJob.isUnfinished) {
            pendingReloadFailure = reload to error
            loadSincePendingReloadFailure = false
            return
        }
        scheduleReloadRetry(reload)
    }

    private fun settlePendingReloadFailure() {
        val (reload, _) = pendingReloadFailure ?: return
        pendingReloadFailure = null
        if (isDestroyed || reload !== expiredReload) return
        // A load asked for after the failure retries at once.
        if (loadSincePendingReloadFailure) startReloadAttempt(reload) else scheduleReloadRetry(reload)
        loadSincePendingReloadFailure = false
    }

    private fun onExpiredReloadFilled(reload: ExpiredReload, fill: LoadedAd<out Wrapper>, loader: AdLoader<Wrapper>) {
        if (isDestroyed) {
            releaseUnheldFill(fill, loader)
            return
        }
        // A detached reload's fill goes to the warm cache.
        if (reload === detachedReload) {
            detachedReload = null
            trackExpiredReload(TelemetryMetric.ExpiredAdReload.Outcome.Filled, reload.attempt, reload.expired.telemetry, fill.telemetry)
            parkOrDiscardSdkFill(fill, loader)
            releaseAppLifecycleIfUnneeded()
            return
        }
        if (reload !== expiredReload) {
            parkOrDiscardSdkFill(fill, loader)
            return
        }
        // A show recovery waiting on this reload takes the fill.
        recoveryWaitingOn(reload)?.let { recovery ->
            expiredReload = null
            trackExpiredReload(TelemetryMetric.ExpiredAdReload.Outcome.Filled, reload.attempt, reload.expired.telemetry, fill.telemetry)
            recovery.reloadFilled = reload
            onShowRecoveryFilled(recovery, fill, loader)
            return
        }
        // While a show runs, the fill is held until it ends.
        if (lastShowJob.isUnfinished) {
            heldReloadFill = fill
            return
        }
        expiredReload = null
        trackExpiredReload(TelemetryMetric.ExpiredAdReload.Outcome.Filled, reload.attempt, reload.expired.telemetry, fill.telemetry)
        installReloadFill(reload, fill)
    }

    /** Puts the reload's fill in place of the expired ad and tells the expiration listener. */
    private fun installReloadFill(reload: ExpiredReload, fill: LoadedAd<out Wrapper>) {
        val expired = reload.expired
        if (lastLoadedAd?.wrapper === expired.wrapper) {
            if (!reload.expiredShown) reportDeferredExpiryLoss(expired)
            destroyLastLoadedAd()
        }
        installFill(fill, fromUnsolicitedReload = true)
        releaseAppLifecycleIfUnneeded()
        expirationListener?.onExpiredAdReloaded(expired.ad, fill.ad)
    }

    private fun installHeldReloadFillIfPending() {
        val fill = heldReloadFill ?: return
        heldReloadFill = null
        val reload = expiredReload
        if (reload == null || isDestroyed) {
            releaseUnheldFill(fill)
            return
        }
        val error = unusableReloadFillError(fill)
        if (error != null) {
            releaseUnheldFill(fill)
            onExpiredReloadAttemptFailed(reload, error)
            return
        }
        expiredReload = null
        trackExpiredReload(TelemetryMetric.ExpiredAdReload.Outcome.Filled, reload.attempt, reload.expired.telemetry, fill.telemetry)
        installReloadFill(reload, fill)
    }

    private fun discardHeldReloadFill() {
        val fill = heldReloadFill ?: return
        heldReloadFill = null
        releaseUnheldFill(fill)
    }

    /** Why a held reload fill can't be shown, or null when it can. */
    private fun unusableReloadFillError(fill: LoadedAd<out Wrapper>): CloudXError? = when {
        fill.wrapper.isExpired || fill.isPartnerExpired() -> CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError()
        !fill.wrapper.isAdapterReady -> CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError()
        else -> null
    }

    private fun cancelExpiredReload(reload: ExpiredReload) {
        reload.retryJob?.cancel()
        reload.retryJob = null
        reload.retryAtElapsedRealtime = null
        if (expiredReload === reload) {
            expiredReload = null
            discardHeldReloadFill()
        }
        if (detachedReload === reload) {
            detachedReload = null
            detachedLoadJob?.cancel()
            detachedLoadJob = null
            detachedLoadToken?.finish()
            detachedLoadToken = null
        }
        if (pendingReloadFailure?.first === reload) pendingReloadFailure = null
        releaseAppLifecycleIfUnneeded()
    }

    /** Marks the expired ad of a running reload as shown. */
    internal fun markExpiredShown(loadedAd: LoadedAd<out Wrapper>) {
        listOfNotNull(expiredReload, pendingReloadFailure?.first)
            .filter { it.expired.wrapper === loadedAd.wrapper }
            .forEach { it.expiredShown = true }
    }

    /** Installs a revoker that drops the held ad on a blocking ad-quality verdict and loads anew. */
    private fun installAdQualityRevoker(loadedAd: LoadedAd<out Wrapper>) {
        if (AdQualityGateHolder.get() == null) return
        lateinit var revoker: (String) -> Unit
        revoker = { adInstanceId ->
            ThreadUtils.runOnMain {
                if (lastLoadedAd === loadedAd && !lastShowJob.isUnfinished) {
                    logger.w("Ad quality gate revoked the held ad; loading a replacement")
                    destroyLastLoadedAd()
                    performLoad(LoadIntent.AQ_REPLACEMENT)
                } else {
                    loadedAd.wrapper.forwardStaleRevoke(revoker, adInstanceId)
                }
            }
        }
        loadedAd.wrapper.adQualityRevoker = revoker
    }

    private fun trackExpiredReload(
        outcome: TelemetryMetric.ExpiredAdReload.Outcome,
        attempt: Int,
        expired: AdLoadTelemetry?,
        replacement: AdLoadTelemetry? = null,
    ) {
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.ExpiredAdReload(
                auction = (replacement ?: expired)?.auction,
                outcome = outcome,
                attempt = attempt,
            )
        )
    }

    /** Records the outcome of a publisher load, timed from its first request. */
    internal fun recordMethodLoad(telemetry: AdLoadTelemetry?, error: CloudXError? = null) {
        val startMs = loadStartTimeMs.getAndSet(0L)
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.MethodLoad(
                auction = telemetry?.auction,
                configPayload = telemetry?.auction?.configPayload,
                durationMs = if (startMs == 0L) null else timeProvider.uptimeMillis() - startMs,
                error = error?.toTelemetryError(),
            )
        )
    }

    /** Records the outcome of a show, timed from the show call. */
    internal fun recordMethodShow(
        telemetry: AdLoadTelemetry?,
        winningBidderWire: String?,
        error: CloudXError? = null,
        userError: Boolean = true,
        setupFailed: Boolean = false,
    ) {
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.MethodShow(
                auction = telemetry?.auction?.copy(winningNetwork = winningBidderWire ?: telemetry.auction.winningNetwork),
                durationMs = timeProvider.uptimeMillis() - showStartTimeMs,
                error = error?.toTelemetryError(),
            )
        )
    }

    internal fun recordAdapterVisible(telemetry: AdLoadTelemetry?) {
        visibleAdTelemetry = telemetry
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.AdapterVisible(
                auction = telemetry?.auction,
                latencyMs = timeProvider.uptimeMillis() - shownAtUptimeMs,
            )
        )
    }

    /** Records why the shown ad closed; a publisher destroy counts only during a show. */
    internal fun recordAdapterClose(reason: String) {
        if (reason == AdapterCloseReason.PUBLISHER_DESTROY && !lastShowJob.isUnfinished) return
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.AdapterClose(
                auction = (visibleAdTelemetry ?: lastLoadedSnapshot)?.auction,
                reason = reason,
            )
        )
        visibleAdTelemetry = null
    }

    /** Records a show closed after its activity stalled in the background for [stallMs]. */
    internal fun reportShowStall(loadedAd: LoadedAd<out Wrapper>, stallMs: Long) {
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
        recordAdapterClose(AdapterCloseReason.SHOW_STALL)
    }

    companion object {
        /**
         * This caps the wait, in seconds, between expired-ad reload retries.
         */
        private const val MAX_EXPIRED_RELOAD_RETRY_WAIT_S = 64L

        /**
         * The default show confirmation timeout is 30,000 ms, which is 30 seconds.
         */
        internal val SHOW_CONFIRMATION_TIMEOUT_MS = 30_000L
    }
}

internal class AppLifecycleCollector(
    private val manager: FullscreenAdManager<*, *>,
) : FlowCollector<Lifecycle.Event> {
    override suspend fun emit(value: Lifecycle.Event) {
        // Only ON_START and ON_STOP reach the manager; every other lifecycle event is ignored.
        when (value) {
            Lifecycle.Event.ON_START -> manager.onAppStarted()
            Lifecycle.Event.ON_STOP -> manager.onAppStopped()
            else -> Unit
        }
    }
}

/** Reports whether the app process has started. */
internal object ProcessStartedCheck : () -> Boolean {
    /**
     * Implementing () -> Boolean lets this object be passed wherever a plain predicate is
     * expected.
     */
    override fun invoke() = isProcessStarted()
}

/**
 * Suspends with no limit of its own; the stall grace bounds it with withTimeoutOrNull.
 */
internal suspend fun awaitDone(done: CompletableDeferred<Unit>) = done.await()

/** Suspends until [displayed] completes. */
internal suspend fun awaitDisplayed(displayed: CompletableDeferred<Unit>) = displayed.await()
