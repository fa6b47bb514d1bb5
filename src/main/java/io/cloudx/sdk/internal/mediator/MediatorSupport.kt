/*
 * Connects the publisher's external interstitial mediators to the SDK's load and show flow.
 * MediatorFullscreenWrapperFactory looks up a mediator by the attempt's name in MediatorFactories
 * and wraps it with a MediatorAdLifecycleTracker. The tracker turns the mediator's load,
 * impression, click, error and destroy callbacks into event and metric telemetry, and marks the
 * shared OrchestrationOutcome and the impression registry. The top-level helpers run a mediator's
 * load, show, readiness check and destroy according to its thread requirement, and turn exceptions
 * into CXResult failures, false or a log line. Load suspends until the mediator's listener first
 * calls complete or fail.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.content.Context
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapper
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapper
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAdContext
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.mediator.CloudXInterstitialMediator
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorShowParams
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** The publisher's external mediators, by name, that a load plan's mediator step can run. */
internal class MediatorFactories(val interstitials: Map<String, () -> CloudXInterstitialMediator>) {
    /**
     * empty() has no interstitial factories, so createInterstitial returns null for every mediator
     * name.
     */
    companion object {
        fun empty() = MediatorFactories(emptyMap())
    }
}

/** One run of a mediator step: which mediator, its floor, and the payload telemetry carries. */
internal data class MediatorAttempt(
    val mediatorName: String,
    val attemptId: String,
    val floor: Double?,
    val mediatorAttemptPayload: String,
)

/** Builds the wrapper of a mediator attempt; only interstitial mediators exist publicly. */
internal class MediatorFullscreenWrapperFactory(
    private val context: Context,
    private val mediatorFactories: MediatorFactories,
) {
    /**
     * Returns null when no factory is registered under attempt.mediatorName, and
     * OrchestratorAdLoader.runMediator then moves on to the next name; otherwise the factory is
     * invoked, so each attempt gets its own mediator instance.
     */
    fun createInterstitial(adUnitId: String, attempt: MediatorAttempt, tracker: MediatorAdLifecycleTracker): InterstitialWrapper? {
        val mediator = mediatorFactories.interstitials[attempt.mediatorName]?.invoke() ?: return null
        return InterstitialMediatorWrapper(adUnitId, attempt.mediatorName, mediator, tracker)
    }

    /** No rewarded mediator type exists, so the step is skipped. */
    fun createRewarded(adUnitId: String, attempt: MediatorAttempt, tracker: MediatorAdLifecycleTracker): RewardedWrapper? = null

    /** No app-open mediator type exists, so the step is skipped. */
    fun createAppOpen(adUnitId: String, attempt: MediatorAttempt, tracker: MediatorAdLifecycleTracker): AppOpenWrapper? = null
}

/** The orchestrations whose ad made an impression. */
internal class OrchestratorImpressionRegistry {
    /**
     * A concurrent key set, so impressions reported from any thread can be added without a lock;
     * adding the same orchestration id twice leaves one entry.
     */
    private val impressed = ConcurrentHashMap.newKeySet<String>()

    /**
     * MediatorAdLifecycleTracker.trackImpression calls this at most once per tracker, guarded by
     * its impressed flag.
     */
    fun onImpression(orchestrationId: String) {
        impressed += orchestrationId
    }
}

/** What a mediator's ad lifecycle telemetry says of the ad. */
internal data class MediatorAdLifecycleData(
    val placement: String?,
    val customData: String?,
    val networkName: String?,
    val networkPlacement: String?,
    val revenue: Double?,
    val creativeId: String?,
)

/**
 * The ad info supplies the network fields, and the caller adds the show's placement and
 * customData.
 */
internal fun CloudXMediatorAdInfo.toLifecycleData(placement: String?, customData: String?) =
    MediatorAdLifecycleData(placement, customData, networkName, networkPlacement, revenue, creativeId)

/**
 * Builds an interstitial CloudXAd with no placement; an empty networkName falls back to
 * mediatorName, so networkName "" with mediator "M" yields networkName "M".
 */
internal fun CloudXMediatorAdInfo.toCloudXAd(adUnitId: String, mediatorName: String): CloudXAd = UnloadedErrorCloudXAd(
    adFormat = CloudXAdFormat.INTERSTITIAL,
    adUnitId = adUnitId,
    placement = null,
    networkPlacement = networkPlacement,
    revenue = revenue,
    networkName = networkName.ifEmpty { mediatorName },
    creativeId = creativeId,
    revenuePrecision = revenuePrecision,
)

/** Follows one mediator attempt's ad through load, impression, click, errors and destroy. */
internal class MediatorAdLifecycleTracker(
    private val attemptContext: TelemetryAuctionContext,
    private val adType: AdType,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry?,
    private val mediatorAttemptPayload: String?,
    private val orchestrationOutcome: OrchestrationOutcome,
) {
    // The two flags are flipped with compareAndSet, so impression and destroy telemetry each fire
    // at most once per tracker, even when the mediator calls back repeatedly or from several
    // threads.
    private val logger = CXLogger.forComponent("MediatorAdLifecycleTracker")
    private val impressed = AtomicBoolean(false)
    private val destroyed = AtomicBoolean(false)

    // Volatile because registerLoadedAd, updateLoadedAd and releaseSelection can run on different
    // threads.
    @Volatile
    private var mediationAuctionId: String? = null

    // True from the first trackImpression call on.
    val didFireImpression: Boolean get() = impressed.get()

    // Stores the mediator's auction id, records the filling network as the outcome's selectedStep,
    // and posts a load success whose context names that network as the winner, with empty auction
    // and bid payloads.
    fun registerLoadedAd(adInfo: CloudXMediatorAdInfo, mediationAuctionId: String?) {
        this.mediationAuctionId = mediationAuctionId
        orchestrationOutcome.selectedStep = adInfo.networkName
        eventTelemetryTracker.trackLoadSuccess(attemptContext.copy(winningNetwork = adInfo.networkName), "", "", mediatorAttemptPayload.orEmpty())
    }

    fun updateLoadedAd(adInfo: CloudXMediatorAdInfo, mediationAuctionId: String?) {
        // A null id keeps the stored one, so an update without an id doesn't erase it.
        this.mediationAuctionId = mediationAuctionId ?: this.mediationAuctionId
    }

    fun trackImpression(data: MediatorAdLifecycleData) {
        // Only the first impression gets past this check; later calls post nothing.
        if (!impressed.compareAndSet(false, true)) return
        orchestratorImpressionRegistry?.onImpression(attemptContext.orchestrationId)
        // Session metrics get a bidder load success only when the network name is known.
        data.networkName?.let(sessionMetricsTracker::recordBidderLoadSuccess)
        // Impression and revenue are posted with the same ad context, placement and customData.
        eventTelemetryTracker.trackImpression(adContext(data), data.placement, data.customData)
        eventTelemetryTracker.trackAdRevenue(adContext(data), data.placement, data.customData, data.revenue, null)
    }

    // Clicks are not deduplicated; each call posts an event.
    fun trackClick(data: MediatorAdLifecycleData) {
        logger.d("Mediator ad clicked at ${data.placement.orEmpty()}")
        eventTelemetryTracker.trackClick(adContext(data), data.placement, data.customData)
    }

    // The winning network is the one in data when given, otherwise the attempt context's own.
    private fun adContext(data: MediatorAdLifecycleData) = TelemetryAdContext(
        attemptContext.copy(winningNetwork = data.networkName ?: attemptContext.winningNetwork), "", "", mediatorAttemptPayload.orEmpty(),
    )

    fun trackLoadError(error: CloudXError) {
        // Errors go out as an AdapterError metric, not as an event.
        metricsTelemetryTracker.track(TelemetryMetric.AdapterError(attemptContext, error.toTelemetryError()))
    }

    // Display errors take the same AdapterError metric path as load errors.
    fun trackDisplayError(error: CloudXError, data: MediatorAdLifecycleData) = trackLoadError(error)

    fun trackDestroyed(reason: String, data: MediatorAdLifecycleData?) {
        // Only the first destroy is reported; the reasons of later calls are dropped.
        if (!destroyed.compareAndSet(false, true)) return
        metricsTelemetryTracker.track(TelemetryMetric.AdapterDestroyed(attemptContext, reason))
    }

    /** The attempt's selection ends with its wrapper. */
    fun releaseSelection() {
        mediationAuctionId = null
    }
}

/** Builds what a mediator's load and show are handed. */
internal object MediatorParamsFactory {
    /**
     * A null floor is passed through unchanged.
     */
    fun createLoadParams(floor: CloudXMediatorFloor?) = CloudXMediatorLoadParams(floor)

    fun createShowParams(activity: Activity?, placement: String?, customData: String?) =
        CloudXMediatorShowParams(activity, placement, customData)
}

/** Runs a mediator's load on its thread and waits for its listener to settle it. */
internal suspend fun runMediatorLoad(
    isDestroyed: () -> Boolean,
    threadRequirement: () -> CloudXAdapterThreadRequirement,
    start: (complete: (CloudXAd) -> Unit, fail: (CloudXError) -> Unit) -> Unit,
): CXResult<CloudXAd> {
    // Checked before dispatch, so a destroyed mediator is never started and the caller gets
    // ADAPTER_INVALID_LOAD_STATE.
    if (isDestroyed()) return CXResult.Failure(CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE.toCloudXError("Mediator destroyed"))
    // The block runs through dispatchAdapterOperation with the mediator's thread requirement, read
    // at call time.
    return dispatchAdapterOperation(threadRequirement()) {
        // Suspends until complete or fail resumes the continuation with a success or a failure.
        suspendCancellableCoroutine { cont ->
            val settled = AtomicBoolean(false)
            try {
                start(
                    { ad -> if (settled.compareAndSet(false, true)) cont.resume(CXResult.Success(ad)) },
                    { error -> if (settled.compareAndSet(false, true)) cont.resume(CXResult.Failure(error)) },
                )
            } catch (e: Exception) {
                // A throw after the listener already settled the load is dropped, since the result
                // was already delivered.
                if (settled.compareAndSet(false, true)) {
                    cont.resume(CXResult.Failure(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(e.message)))
                }
            }
        }
    }
}

/** Runs a mediator's show on its thread; a throw is a failure. */
internal suspend fun runMediatorShow(
    isDestroyed: () -> Boolean,
    threadRequirement: () -> CloudXAdapterThreadRequirement,
    show: () -> Unit,
): CXResult<Unit> {
    // A destroyed mediator is reported as AD_NOT_READY, and show is never called.
    if (isDestroyed()) return CXResult.Failure(CloudXErrorCode.AD_NOT_READY.toCloudXError("Mediator destroyed"))
    return dispatchAdapterOperation(threadRequirement()) {
        try {
            show()
            // Success means only that show() returned without throwing.
            CXResult.Success(Unit)
        } catch (e: Exception) {
            CXResult.Failure(CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(e.message))
        }
    }
}

/** Whether the mediator has its ad; false once destroyed or when it throws. */
internal fun readMediatorReadiness(logger: CloudXLogger, isDestroyed: () -> Boolean, isAdReady: () -> Boolean): Boolean =
    !isDestroyed() && try {
        // Called only when not destroyed, because && short-circuits.
        isAdReady()
    } catch (e: Exception) {
        // A throwing readiness check is logged and counts as not ready.
        logger.w("Mediator readiness check failed: ${e.message}")
        false
    }

/** Destroys the mediator the first time only. */
internal fun destroyMediatorOnce(destroyed: AtomicBoolean, logger: CloudXLogger, detach: () -> Unit, destroy: () -> Unit) {
    // compareAndSet lets only the first of repeated or concurrent calls go on.
    if (!destroyed.compareAndSet(false, true)) return
    // detach runs before destroy and outside the try, so only exceptions from destroy are caught
    // and logged.
    detach()
    try {
        destroy()
    } catch (e: Exception) {
        logger.w("Mediator destroy failed: ${e.message}")
    }
}

