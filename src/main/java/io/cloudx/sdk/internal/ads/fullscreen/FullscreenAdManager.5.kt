package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAdExpirationListener
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.ExpiredAdReloadControl
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.withPlacement
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Full-screen ad manager.
 *
 * @param Wrapper Ad object, kind of a wrapper around ad object.
 * @param WrapperEvent Ad events for the Wrapper.
 */
internal class FullscreenAdManager<Wrapper : FullscreenAdWrapper<WrapperEvent>, WrapperEvent>(
    private val timeProvider: TimeProviderService,
    private val appInForeground: () -> Boolean,
    private val logger: CloudXLogger,
) : CloudXFullscreenAd<CloudXFullscreenAdListener>,
    ExpiredAdReloadControl {

    private var listener: CloudXFullscreenAdListener? = null

    /** The integrator's optional [CloudXAdExpirationListener]; `null` until one is registered. */
    private var expirationListener: CloudXAdExpirationListener? = null

    /** The expired-ad auto-reload in flight, if any. */
    private var expiredReload: ExpiredReload? = null

    private var lastLoadedAd: LoadedAd<out Wrapper>? = null
    private var lastLoadedSnapshot: AdLoadTelemetry? = null

    private var isDestroyed = false

    /** The show currently registered for network-drop recovery, if any (see [ShowRecovery]). */
    private var showRecovery: ShowRecovery? = null

    /** Whether the ad of the current show has been displayed; cleared when a new show starts. */
    @JvmField
    var showDisplayed = false

    // Expiry tracking for the current show
    private var shownAtUptimeMs = 0L
    private var showStartTimeMs = 0L
    private var expiryHandledFor: Wrapper? = null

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
                        performLoad(LoadIntent.SHOW_RECOVERY, shotRecovery = recovery)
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
                    var settled = false
                    // For example, limitMs 5000 with the show called at 1000 and now 4000 leaves
                    // 2000 ms to wait.
                    handed = if (remaining > 0L) {
                        withTimeoutOrNull(remaining) {
                            recovery.fill.await().also { settled = true }
                        }
                    } else {
                        null
                    }
                    // Also true when the budget was already spent and nothing was awaited.
                    timedOut = !settled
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
                    getExpirationListener()?.onExpiredAdReloaded(reloadFilled.expired.ad, shown.ad)
                }
                // The expiration listener runs integrator code, so destroy and activity state are
                // checked again afterwards.
                if (isDestroyed) {
                    report(TelemetryMetric.ShowRecovery.Outcome.Destroyed, shown)
                    return
                }
                if (!activity.isFinishing && !activity.isDestroyed && appInForeground()) {
                    // expiryHandledFor ensures each wrapper's expiry is reported at most once.
                    if (expiredAdReloadEnabled() && shown.wrapper.isExpired() && expiryHandledFor !== shown.wrapper) {
                        expiryHandledFor = shown.wrapper
                        reportExpiry(shown, TelemetryMetric.AdExpired.Source.TimerElapsed, false)
                    }
                    // The show's start stays at the original show call, so its timing includes the
                    // recovery wait.
                    showStartTimeMs = showCalledAtUptimeMs
                    shownAtUptimeMs = timeProvider.uptimeMillis()
                    showDisplayed = false
                    try {
                        show(shown, activity, placement, customData, false, onShown = {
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
            winningBidderName = loadedAd.winningBidderWireName,
            displayError = dead.error,
            ignoreAdDismiss = false,
        )
        getListener()?.onAdDisplayFailed(withPlacement(loadedAd.ad, placement), dead.error)
    }
}
