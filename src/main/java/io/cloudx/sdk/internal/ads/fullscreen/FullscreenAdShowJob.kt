package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.LastErrorEvent
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.telemetry.AdapterCloseReason
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One show session of a loaded fullscreen ad. The event job, the stall grace timer, the
 * confirmation watchdog and the host activity watch are all released in [run]'s `finally`.
 *
 * Single-use: [showEnd] starts as `Finished` and only [endDead] raises it.
 */
internal class FullscreenAdShowSession<Wrapper : FullscreenAdWrapper<WrapperEvent>, WrapperEvent>(
    private val manager: FullscreenAdManager<Wrapper, WrapperEvent>,
    private val loadedAd: LoadedAd<out Wrapper>,
    private val placement: String?,
    private val activity: Activity,
    private val customData: String?,
    /** Fired once the ad truly displayed. */
    private val onSeen: (() -> Unit)?,
    private val recoverable: Boolean,
    private val recoveryOffByCache: Boolean,
) {
    /** True once the event job saw an impression. */
    private var impressionSeen = false

    /** Grace timer armed when the host activity leaves the foreground after the show was delivered. */
    private var stallJob: Job? = null

    /** Set when the host activity left the foreground before the show was delivered. */
    private var hostInBackground = false

    /** Set when the session ended on a dead ad. */
    private var showEnd: FullscreenAdManager.ShowEnd = FullscreenAdManager.ShowEnd.Finished

    /** Set once the show ended on a dead or failed ad; keeps the stall grace from arming. */
    private var deadHandled = false

    suspend fun run(scope: CoroutineScope): FullscreenAdManager.ShowEnd {
        val wrapper = loadedAd.wrapper
        // Ad stamped with the placement and customData passed to the show call.
        val ad = loadedAd.ad.withPlacement(placement, customData)

        // Completes once the show session is over.
        val showComplete = CompletableDeferred<Unit>()
        val showDelivered = CompletableDeferred<Unit>()

        // A value of 0 or less skips the host activity watch, so no stall grace is ever armed.
        val stallShowTimeoutMs = manager.liveSettingsReader().showStallTimeoutMs.toLong()

        // UNDISPATCHED runs this block on the current thread up to its first suspension, so
        // collection starts before show() below is called.
        val eventJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            wrapper.event.collect { event ->
                when (val shared = manager.tryHandleCurrentEvent(event)) {
                    is FullscreenAdEvent.Show -> {
                        impressionSeen = true
                        manager.showDisplayed = true
                        manager.markExpiredShown(loadedAd)
                        // The ad truly displayed.
                        onSeen?.invoke()
                        showDelivered.complete(Unit)

                        // The host went to the background before delivery: start the grace now.
                        if (hostInBackground) {
                            // Cleared so the pending background state is used only once;
                            // armStallGrace also refuses a second timer.
                            hostInBackground = false
                            armStallGrace(scope, stallShowTimeoutMs, loadedAd, showComplete, ad)
                        }
                        manager.recordMethodShow(
                            telemetry = loadedAd.telemetry,
                            winningBidderWire = loadedAd.winningBidderWireName,
                            error = null,
                        )
                        manager.recordAdapterVisible(loadedAd.telemetry)
                        manager.listener?.onAdDisplayed(ad)
                        AdQualityGateHolder.notifyDisplayed(loadedAd.wrapper)
                    }

                    is FullscreenAdEvent.Hide -> {
                        // Another path (stall, watchdog, dead ad) may already have ended the
                        // session; a late close must not destroy or report again.
                        if (!showComplete.isCompleted) {
                            closeShow(loadedAd, showComplete, AdapterCloseReason.USER_DISMISS, { ad }) {
                                // Loss is reported only when nothing shows the ad was seen.
                                if (!showDelivered.isCompleted && !impressionSeen &&
                                    !loadedAd.wrapper.didFireImpression
                                ) {
                                    manager.reportDeferredExpiryLoss(loadedAd)
                                }
                            }
                        }
                    }

                    is FullscreenAdEvent.Click -> {
                        manager.listener?.onAdClicked(ad)
                        AdQualityGateHolder.notifyClicked(loadedAd.wrapper)
                    }

                    is FullscreenAdEvent.RevenuePaid -> {
                        when (loadedAd.origin) {
                            AdOrigin.CLOUDX_AUCTION -> AdRevenueDispatcher.dispatch(shared.ad, manager.revenueListener)
                            AdOrigin.EXTERNAL_MEDIATOR -> AdRevenueDispatcher.dispatchToAdListener(shared.ad, manager.revenueListener)
                        }
                    }

                    is FullscreenAdEvent.Impression -> {
                        impressionSeen = true
                        manager.showDisplayed = true
                        manager.markExpiredShown(loadedAd)
                        onSeen?.invoke()
                        manager.coordinator.onImpression(
                            shared.ad.networkName,
                            manager.liveSettingsReader().preloadConfig,
                        )
                    }

                    is FullscreenAdEvent.Error -> onShowError(activity, showComplete, showDelivered, ad, shared.error)

                    // Events the manager maps to null are ignored.
                    null -> {}
                }
            }
        }

        // Warn, don't crash: a failed attach only loses the host-background stall detection.
        val activityWatch = if (stallShowTimeoutMs > 0L) {
            // Only a failure to attach is caught; the watch callbacks themselves run unguarded
            // later.
            runCatching {
                manager.hostActivityObserver.watch(
                    activity,
                    {
                        // Host left the foreground: arm the stall grace once the show was delivered.
                        if (showDelivered.isCompleted) {
                            armStallGrace(scope, stallShowTimeoutMs, loadedAd, showComplete, ad)
                        } else {
                            hostInBackground = true
                        }
                    },
                    {
                        // Host is back in the foreground.
                        stallJob?.cancel()
                        // Nulled so a later trip to the background can arm a fresh grace.
                        stallJob = null
                        hostInBackground = false
                    },
                )
            }.onFailure { error ->
                manager.logger.w("Could not watch the host activity: ${error.message}")
            }.getOrNull()
        } else {
            null
        }

        manager.adLoader.onShowStarted(loadedAd.telemetry)

        // Started once show() returns (or throws); cancelled on function exit.
        var confirmJob: Job? = null

        try {
            // A failed cast or a throw from any check below is treated as a show failure too, not
            // only a throw from show().
            try {
                // Error the ad source already reported for the cached ad, if any.
                val lastCachedShowError = (wrapper as LastErrorEvent).lastErrorEvent.value
                val isExpired = lastCachedShowError?.code == CloudXErrorCode.ADAPTER_AD_EXPIRED
                val exchangeDeclaredDeadDead = DeadAdClassifier.networkCanBeBlamed(
                    activity,
                    manager.appInForeground(),
                )

                val expired = wrapper.isExpired
                // Two kinds of expiry apply here. A passed deadline with expired-ad reload turned
                // off, or a source-reported expiry the network cannot be blamed for, fails the
                // show to the listener directly. Other dead cases go to endDead, which may hand
                // them back as recoverable.
                if ((expired && !manager.expiredAdReloadEnabled()) || (isExpired && !exchangeDeclaredDeadDead)) {
                    deadHandled = true
                    val error = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError()
                    val telemetry = loadedAd.telemetry
                    manager.reportExpiry(loadedAd, TelemetryMetric.AdExpired.Source.ShowPastDeadline)
                    telemetry?.auction?.auctionId?.let { manager.adLoader.clearAuctionDedup(it) }
                    manager.destroyLastLoadedAd()

                    manager.recordMethodShow(
                        telemetry = telemetry,
                        winningBidderWire = loadedAd.winningBidderWireName,
                        error = error,
                        userError = false,
                    )

                    manager.listener?.onAdDisplayFailed(ad, error)
                    showComplete.complete(Unit)
                } else if (lastCachedShowError != null &&
                    !wrapper.isAdapterReady &&
                    DeadAdClassifier.isRendererFailure(lastCachedShowError)
                ) {
                    // The ad source already failed to render this ad.
                    deadHandled = true
                    manager.reportDeferredExpiryLoss(loadedAd)
                    manager.destroyLastLoadedAd()
                    manager.recordMethodShow(
                        telemetry = loadedAd.telemetry,
                        winningBidderWire = loadedAd.winningBidderWireName,
                        error = lastCachedShowError,
                    )
                    manager.listener?.onAdDisplayFailed(ad, lastCachedShowError)
                    showComplete.complete(Unit)
                } else if (isExpired) {
                    // Never null here: isExpired is only true when lastCachedShowError carries the
                    // expiry code.
                    endDead(
                        loadedAd, recoverable, recoveryOffByCache, showComplete,
                        ad, checkNotNull(lastCachedShowError), setupFailed = false,
                    )
                } else if (!wrapper.isAdapterReady && exchangeDeclaredDeadDead) {
                    endDead(
                        loadedAd, recoverable, recoveryOffByCache, showComplete,
                        ad, CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Ad network no longer has the ad"),
                        setupFailed = false,
                    )
                } else {
                    wrapper.show(activity, placement, customData)
                }
            } catch (e: CancellationException) {
                // Cancellation is control flow, never an SDK error.
                throw e
            } catch (e: Exception) {
                manager.logger.e("Unexpected exception from ad source show()", e)
                // endDead sets deadHandled before any reporting, so a throw from inside it is not
                // reported a second time here.
                if (!deadHandled) {
                    deadHandled = true
                    // The deferred loss is only reported when nothing shows the ad was displayed.
                    if (!showDelivered.isCompleted &&
                        !impressionSeen &&
                        !loadedAd.wrapper.didFireImpression
                    ) {
                        manager.reportDeferredExpiryLoss(loadedAd)
                    }
                    manager.destroyLastLoadedAd()
                    val error = e.toCloudXError()
                    manager.recordMethodShow(
                        telemetry = loadedAd.telemetry,
                        winningBidderWire = loadedAd.winningBidderWireName,
                        error = error,
                    )
                    manager.recordAdapterClose(AdapterCloseReason.SHOW_FAILURE)
                    manager.listener?.onAdDisplayFailed(ad, error)
                    showComplete.complete(Unit)
                }
                // The dead path may have thrown before completing; the session still ends here.
                showComplete.complete(Unit)
            }

            // Watchdog: if the show never completes within the timeout, end it so the host doesn't wait forever.
            if (!showComplete.isCompleted) {
                val showConfirmationTimeoutMs = manager.liveSettingsReader().showConfirmationTimeoutMs.toLong()
                confirmJob = scope.launch {
                    confirmShow(
                        showConfirmationTimeoutMs, loadedAd, ad, showComplete, showDelivered,
                    )
                }
            }

            // The finally block also runs when this await is cancelled, so the watch, timers and
            // event job never outlive the session.
            showComplete.await()
        } finally {
            activityWatch?.close()
            stallJob?.cancel()
            confirmJob?.cancel()
            eventJob.cancel()
        }

        // Finished unless endDead ran for a recoverable show.
        return showEnd
    }

    /** Ends the show on an ad that is already dead; a recoverable show reports [FullscreenAdManager.ShowEnd.Dead]. */
    private fun endDead(
        loadedAd: LoadedAd<out Wrapper>,
        recoverable: Boolean,
        recoveryOffByCache: Boolean,
        showComplete: CompletableDeferred<Unit>,
        ad: CloudXAd,
        error: CloudXError,
        setupFailed: Boolean,
    ) {
        deadHandled = true
        manager.reportExpiry(loadedAd, TelemetryMetric.AdExpired.Source.DeadAtShow)
        // A pending reload failure for this same ad must not report its loss again.
        manager.pendingReloadFailure?.first
            ?.takeIf { it.expired.wrapper === loadedAd.wrapper }
            ?.let { it.expiredLossSent = true }
        manager.destroyLastLoadedAd()
        manager.recordMethodShow(
            loadedAd.telemetry,
            loadedAd.winningBidderWireName,
            error,
            !recoverable,
            setupFailed,
        )
        manager.recordAdapterClose(AdapterCloseReason.SHOW_FAILURE)
        // Logged only when recovery was ruled out because the warm cache is off, not for other
        // non-recoverable shows.
        if (!recoverable && recoveryOffByCache) {
            manager.logger.i("Show recovery disabled: the ad unit's warm cache is off")
        }
        // A recoverable show does not notify the listener; the caller gets Dead and decides what
        // happens next.
        if (recoverable) {
            showEnd = FullscreenAdManager.ShowEnd.Dead(error)
        } else {
            manager.listener?.onAdDisplayFailed(ad, error)
        }
        showComplete.complete(Unit)
    }

    /**
     * Single close path: [extras] run between the adapter close record and the destroy, so nothing
     * can read a freed ad.
     */
    private fun closeShow(
        loadedAd: LoadedAd<out Wrapper>,
        showComplete: CompletableDeferred<Unit>,
        eventName: String,
        resolveAd: () -> CloudXAd,
        extras: () -> Unit = {},
    ) {
        manager.recordAdapterClose(eventName)
        extras()
        AdQualityGateHolder.notifyClosed(loadedAd.wrapper)
        // Resolved before destroyLastLoadedAd so the ad is read while still alive.
        val ad = resolveAd()
        manager.destroyLastLoadedAd()
        if (!manager.hideDelivered) {
            manager.hideDelivered = true
            manager.listener?.onAdHidden(ad)
        }
        showComplete.complete(Unit)
    }

    /** Arms the show-stall grace once, unless the show already ended on a dead ad. */
    private fun armStallGrace(
        scope: CoroutineScope,
        stallShowTimeoutMs: Long,
        loadedAd: LoadedAd<out Wrapper>,
        showComplete: CompletableDeferred<Unit>,
        ad: CloudXAd,
    ) {
        // A grace already pending is kept as is; it is only replaced after the host returns to the
        // foreground.
        if (stallJob != null || deadHandled) return
        stallJob = scope.launch {
            delay(stallShowTimeoutMs)
            // Re-checked after the delay because the show may have closed or failed while waiting.
            if (showComplete.isCompleted || deadHandled) return@launch

            manager.logger.w("Ad activity left the foreground ${stallShowTimeoutMs}ms ago with no hide from the network; closing the ad")
            manager.reportShowStall(loadedAd, stallShowTimeoutMs)
            // Read before destroyLastLoadedAd so the ad is read while still alive.
            val hiddenAd = currentSnapshotOr(ad, loadedAd)
            manager.destroyLastLoadedAd()
            // hideDelivered lives on the manager and is shared by the close, stall and watchdog
            // paths, so onAdHidden fires at most once per show.
            if (!manager.hideDelivered) {
                manager.hideDelivered = true
                manager.adLoader.onShowTimeout(loadedAd.telemetry)
                manager.listener?.onAdHidden(hiddenAd)
            }
            showComplete.complete(Unit)
        }
    }

    private suspend fun confirmShow(
        confirmShowTimeoutMs: Long,
        loadedAd: LoadedAd<out Wrapper>,
        ad: CloudXAd,
        showComplete: CompletableDeferred<Unit>,
        showDelivered: CompletableDeferred<Unit>,
    ) {
        delay(confirmShowTimeoutMs)
        if (showComplete.isCompleted || deadHandled) return
        // Set before reporting so no stall grace can arm after the watchdog has ended the show.
        deadHandled = true
        // Either flag counts as displayed; on that path no show failure is reported, only the
        // hide.
        if (showDelivered.isCompleted || impressionSeen) {
            // The ad displayed but its close was never reported.
            manager.logger.w("Could not confirm the ad was closed by the ad network")
            manager.destroyLastLoadedAd()
            if (!manager.hideDelivered) {
                manager.hideDelivered = true
                manager.listener?.onAdHidden(ad)
            }
        } else {
            // The ad never displayed: the show is recorded with the display-failure error.
            manager.logger.w("Ad unit failed to open")
            if (!loadedAd.wrapper.didFireImpression) {
                manager.reportDeferredExpiryLoss(loadedAd)
            }
            manager.destroyLastLoadedAd()
            val timeoutErr = CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                "Ad did not confirm display within $confirmShowTimeoutMs ms."
            )
            manager.recordMethodShow(loadedAd.telemetry, loadedAd.winningBidderWireName, timeoutErr)
            manager.listener?.onAdDisplayFailed(ad, timeoutErr)
        }
        showComplete.complete(Unit)
    }

    /** An error event during the show: a dead ad ends through [endDead], any other fails the show. */
    private fun onShowError(
        activity: Activity,
        showComplete: CompletableDeferred<Unit>,
        showDelivered: CompletableDeferred<Unit>,
        ad: CloudXAd,
        error: CloudXError,
    ) {
        val unseen = !showDelivered.isCompleted && !impressionSeen && !loadedAd.wrapper.didFireImpression
        val terminalHandled = deadHandled || showComplete.isCompleted
        // A dead ad the network can be blamed for ends through the dead-ad path.
        if (!terminalHandled && unseen &&
            DeadAdClassifier.isDeadAdError(error, with(manager) { loadedAd.wrapper.pastEnforcedDeadline() }) &&
            DeadAdClassifier.networkCanBeBlamed(activity, manager.appInForeground())
        ) {
            endDead(loadedAd, recoverable, recoveryOffByCache, showComplete, ad, error, setupFailed = false)
            return
        }
        if (terminalHandled) return
        deadHandled = true
        // Expiry telemetry needs an enforceable deadline on the wrapper plus an unseen ad. An
        // expiry code alone is not enough.
        if (error.code == CloudXErrorCode.ADAPTER_AD_EXPIRED && loadedAd.wrapper.deadline != null && unseen) {
            manager.reportExpiry(loadedAd, TelemetryMetric.AdExpired.Source.ShowPastDeadline)
        }
        if (unseen) manager.reportDeferredExpiryLoss(loadedAd)
        manager.destroyLastLoadedAd()
        manager.recordMethodShow(loadedAd.telemetry, loadedAd.winningBidderWireName, error)
        manager.recordAdapterClose(AdapterCloseReason.SHOW_FAILURE)
        manager.listener?.onAdDisplayFailed(ad, error)
        // Completed last, after the listener callback, so whoever awaits it resumes only after
        // failure handling finishes.
        showComplete.complete(Unit)
    }
}

/**
 * If reading the wrapper's current snapshot throws, the ad passed in is returned instead.
 */
private fun currentSnapshotOr(ad: CloudXAd, loadedAd: LoadedAd<out TransferableFillWrapper>): CloudXAd =
    runCatching { loadedAd.wrapper.currentAdSnapshot }.getOrDefault(ad)
