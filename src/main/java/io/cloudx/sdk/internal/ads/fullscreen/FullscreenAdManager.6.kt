package io.cloudx.sdk.internal.ads.fullscreen

import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.ExpiredAdReloadControl
import io.cloudx.sdk.internal.ads.LastErrorEvent
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.common.service.processLifecycleEvents
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

internal class FullscreenAdManager<Wrapper : FullscreenAdWrapper<WrapperEvent>, WrapperEvent>(
    // Clock used for uptime and elapsed-realtime measurements.
    private val timeProvider: TimeProviderService,
    // App fore/backgrounding events. When `null`, `processLifecycleEvents()` is used.
    private val appLifecycleEvents: Flow<Lifecycle.Event>? = null,
    // Is the app currently in the foreground? Seeds `appStopped` before the lifecycle flow delivers events.
    private val appInForeground: () -> Boolean,
    private val logger: CloudXLogger,
    private val coordinator: AdUnitCoordinator,
    // The scope the manager's expiry, held-ad and lifecycle jobs are launched in.
    private val scope: CoroutineScope,
    // Whether a held wrapper enforces its bid deadline; handed to every wrapper this manager arms.
    private val bidDeadlineEnforced: () -> Boolean = { true },
) : CloudXFullscreenAd<CloudXFullscreenAdListener>, ExpiredAdReloadControl {

    /** Whether the app is currently in the background; expiry timers are not run while it is. */
    private var appStopped = false

    /** The last loaded ad held for a later show. */
    private var lastLoadedAd: LoadedAd<Wrapper>? = null

    /** Telemetry snapshot taken at fill time, mirroring `lastLoadedAd`. */
    private var lastLoadedSnapshot: AdLoadTelemetry? = null

    /** The job of the most recent show. */
    private var lastShowJob: Job? = null

    internal var hideDelivered = false

    private var fillFromUnsolicitedReload = false
    private var heldReloadFill: LoadedAd<Wrapper>? = null

    /** A held ad's expiry that is handled once the app returns to the foreground. */
    private var deferredExpiredReload: LoadedAd<Wrapper>? = null

    /** An expired ad's replacement attempt. */
    private var expiredReload: ExpiredReload? = null

    /** A reload detached from its ad instance, still waiting out its retry or finishing its load. */
    private var detachedReload: ExpiredReload? = null

    /** The wrapper whose expiry has already been handled. */
    private var expiryHandledFor: Wrapper? = null

    private var expiryJob: Job? = null
    private var heldAdEventsJob: Job? = null
    private var lifecycleJob: Job? = null

    /** The wrapper whose idle reload was paused while the app was in the background. */
    @Volatile
    private var idleReloadPausedFor: Wrapper? = null

    @Volatile
    private var touchedSinceFill = false

    private var showRecovery: ShowRecovery? = null

    private fun trackShowRecovery(
        outcome: TelemetryMetric.ShowRecovery.Outcome,
        recovery: ShowRecovery,
        deadAd: LoadedAd<Wrapper>,
        error: CloudXError,
        showCalledAtUptimeMs: Long,
        replacement: LoadedAd<Wrapper>?,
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

    private fun holdRecoveredFill(fill: LoadedAd<Wrapper>) {
        // Matches the enforcement that armExpiry gives a held wrapper.
        fill.wrapper.bidDeadlineEnforcement = bidDeadlineEnforced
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
    private fun handOverRecoveryFill(recovery: ShowRecovery, fill: LoadedAd<Wrapper>) {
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
                        forwardStaleRevoke(fill.wrapper, revoker, adInstanceId)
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
        fill: LoadedAd<Wrapper>,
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
    private fun armExpiry(loadedAd: LoadedAd<Wrapper>) {
        // Disarming first ensures no timer or observer from an earlier ad outlives it.
        disarmExpiry()
        loadedAd.wrapper.bidDeadlineEnforcement = bidDeadlineEnforced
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
    private fun scheduleExpiryTimer(loadedAd: LoadedAd<Wrapper>) {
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
        loadedAd: LoadedAd<Wrapper>,
    ) {
        // UNDISPATCHED enters the collector synchronously, so no event emitted after this call is missed.
        heldAdEventsJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            observeHeldAdEventsBody(loadedAd)
        }
        // Checked after the collector is live.
        val expiredAt = (loadedAd.wrapper as LastErrorEvent).lastErrorEvent.value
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
        if (isUnfinished(lastShowJob)) return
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
}
