package io.cloudx.sdk.internal.ads.fullscreen

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdExpirationListener
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toAdTypeOrNull
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.ExpiredAdReloadControl
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlin.Pair
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class FullscreenAdManager<Wrapper : FullscreenAdWrapper<WrapperEvent>, WrapperEvent>(
    tag: String,
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
    private val adLoader: AdLoader<Wrapper>,
    internal val tryHandleCurrentEvent: (WrapperEvent) -> FullscreenAdEvent,
    private val eventError: (WrapperEvent) -> CloudXError,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val showConfirmationTimeoutMs: Long = SHOW_CONFIRMATION_TIMEOUT_MS,
    private val showStallTimeoutMs: Long = 0L,
    private val hostActivityObserver: HostActivityObserver = ApplicationHostActivityObserver,
    private val cacheEnabledProvider: () -> Boolean = { false },
    private val fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    private val maxConcurrentLoads: Int = 0,
    private val preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    liveSettings: (() -> AdUnitLiveSettings)? = null,
    private val appLifecycleEvents: Flow<Lifecycle.Event>? = null,
    private val appInForeground: () -> Boolean = {
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    },
    private val sdkAdLoaderFactory: (() -> AdLoader<Wrapper>)? = null,
) : CloudXFullscreenAd<CloudXFullscreenAdListener>, ExpiredAdReloadControl {
    private val logger = CXLogger.forAdUnit(tag, adUnitId)
    private val coordinator = AdUnitCoordinators.forAdUnit(adUnitId)
    private val scope = ThreadUtils.createMainScope(tag)

    private val fillAdType = adFormat.toAdTypeOrNull()
    // Without a live settings source, the constructor values are frozen into a fixed reader.
    private val liveSettingsReader = liveSettings ?: AdUnitLiveSettings.fixed(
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
    private var hideDelivered = false
    @Volatile private var idleReloadPausedFor: Wrapper? = null
    private var isDestroyed = false
    private var lifecycleJob: Job? = null
    private var loadSincePendingReloadFailure = false
    private var loadToken: AdUnitCoordinator.LoadToken? = null
    private var pendingReloadFailure: Pair<ExpiredReload, CloudXError>? = null
    private var showDisplayed = false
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
                    TelemetryMetricsCollector.getInstance().track(TelemetryMetric.LoadRejectedInflight)
                    return
                }
                queuedLoadWhileShowing = true
                logger.i("Ad is showing, queuing load request until dismissal")
                TelemetryMetricsCollector.getInstance().track(TelemetryMetric.LoadQueuedWhileShowing)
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
        if (!lastShowJob.isUnfinished()) {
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
            TelemetryMetricsCollector.getInstance().track(TelemetryMetric.LoadRejectedInflight)
            return
        }

        // A show can still be unfinished without a waiting recovery; the load is queued the same
        // way as above.
        if (lastShowJob.isUnfinished()) {
            // Ad is showing, queue this load request for after dismissal
            if (queuedLoadWhileShowing) {
                logger.w("Load already queued while showing, ignoring duplicate")
                TelemetryMetricsCollector.getInstance().track(TelemetryMetric.LoadRejectedInflight)
                return
            }
            queuedLoadWhileShowing = true
            logger.i("Ad is showing, queuing load request until dismissal")
            TelemetryMetricsCollector.getInstance().track(TelemetryMetric.LoadQueuedWhileShowing)
            return
        }

        performLoad()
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
