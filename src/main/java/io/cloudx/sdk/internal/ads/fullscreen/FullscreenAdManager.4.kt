package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.ExpiredAdReloadControl
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// This file shows part 4 of 9 of the FullscreenAdManager class. This part handles showing a loaded
// ad: the show entry point, the expiry checks, and the show-with-recovery coroutine.
// Members used here but declared in other parts:
//   fun show(activity: Activity)
//   fun show(activity: Activity, placement: String?)
//   fun expiredAdReloadEnabled(): Boolean
//   val listener: CloudXFullscreenAdListener?
//   fun LoadedAd<out Wrapper>.isPartnerExpired(): Boolean
//   private fun drainQueuedLoadIfPending()
//   private suspend fun recoverShow(dead: ShowEnd.Dead, loadedAd: LoadedAd<out Wrapper>, activity: Activity, placement: String?, customData: String?, limitMs: Long, showCalledAtUptimeMs: Long)
//   private fun disarmExpiry()
//   private fun installHeldReloadFillIfPending()
//   private fun settlePendingReloadFailure()
//   private fun reportExpiry(loadedAd: LoadedAd<out Wrapper>, source: TelemetryMetric.AdExpired.Source, lossNow: Boolean) (lossNow has a default value)
//   fun destroyLastLoadedAd()
//   interface ShowEnd
//   inner class ShowRecovery
internal class FullscreenAdManager<
        Wrapper : FullscreenAdWrapper<WrapperEvent>,
        WrapperEvent : Any
        > : CloudXFullscreenAd<CloudXFullscreenAdListener>, ExpiredAdReloadControl {

    private lateinit var scope: CoroutineScope
    private lateinit var adUnitId: String
    private lateinit var adFormat: CloudXAdFormat
    private lateinit var logger: CloudXLogger
    private lateinit var timeProvider: TimeProviderService
    private lateinit var adLoader: AdLoader<Wrapper>
    private lateinit var liveSettingsReader: () -> AdUnitLiveSettings

    override var listener: CloudXFullscreenAdListener? = null
    private var lastLoadedAd: LoadedAd<out Wrapper>? = null
    private var lastShowJob: Job? = null
    private var showRecovery: ShowRecovery? = null
    private var expiryHandledFor: Wrapper? = null

    internal var showDisplayed = false
        private set

    @Volatile
    private var touchedSinceFill = false

    private var showStartTimeMs = 0L
    private var shownAtUptimeMs = 0L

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
                    UnloadedErrorCloudXAd(adFormat, adUnitId, placement),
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
                    UnloadedErrorCloudXAd(adFormat, adUnitId, placement), CloudXErrorCode.AD_NOT_READY.toCloudXError()
                )
            }
            return
        }

        // Check if ad is being shown
        if (lastShowJob.isRunning()) {
            logger.w("Ad already displaying")
            scope.launch {
                listener?.onAdDisplayFailed(
                    exisingLoadedAd.ad.withPlacement(placement), CloudXErrorCode.AD_ALREADY_SHOWING.toCloudXError()
                )
            }
            return
        }

        // Check whether ad is expired — both the wrapper's own expiry (unless expired ads are
        // reloaded) and the partner-reported expiry.

        if (!(exisingLoadedAd.wrapper.isExpired() && !expiredAdReloadEnabled()) && !exisingLoadedAd.isPartnerExpired()) {
            // The show goes ahead unless the wrapper has expired with expired-ad reload off, or
            // the partner reports the ad expired. An expired wrapper can still be shown when
            // reload is enabled.
            disarmExpiry()

            // Report the expiry once per wrapper when the ad is shown past its expiration.
            if (exisingLoadedAd.wrapper.isExpired() && expiryHandledFor !== exisingLoadedAd.wrapper) {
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
            val ad = exisingLoadedAd.ad.withPlacement(placement)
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
        // coroutineScope makes this suspend until every child started by showEndFor has finished.
        showEndFor(
            loadedAd,
            placement,
            adManager = this@FullscreenAdManager,
            activity,
            customData,
            onSeen,
            recoverable,
            recoveryOffByCache
        )
    }

    // Returns null unless recovery and caching are both enabled. For example, with timeout 5000
    // and both flags on, it returns 5000. With caching off, it returns null.
    private fun showRecoveryLimitMs(): Long? {
        val settings = liveSettingsReader()
        return settings.showRecoveryTimeoutMs.takeIf { settings.showRecoveryEnabled && settings.cacheEnabled }
    }
}
