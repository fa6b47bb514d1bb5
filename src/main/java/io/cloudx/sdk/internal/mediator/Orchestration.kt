/*
 * Decides where an ad unit's loads go and runs its load plan. LoadPlanRouter uses an orchestrator
 * only when the plan contains the external-mediator step, and otherwise sends every load to the
 * CloudX auction loader; it remembers the last loader used for its auction snapshot and routes
 * release by the loaded ad's origin. OrchestratorAdLoader walks the plan's steps under one
 * orchestration id and one shared OrchestrationOutcome, posting orchestration start, per-mediator
 * attempt and final selection telemetry. It returns the first fill, or else the last error or
 * NO_FILL. Both classes delegate the expiry and render-failure hooks to the CloudX loader.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.FillOrigin
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.toCloudXError

/** A load plan's step that runs the CloudX auction. */
internal const val STEP_CLOUDX_AUCTION = "CLOUDX_AUCTION"

/** A load plan's step that runs the publisher's external mediator. */
internal const val STEP_EXTERNAL_MEDIATOR = "EXTERNAL_MEDIATOR"

/**
 * Sends each load to the CloudX auction, or, when the ad unit's load plan has a mediator step,
 * through an orchestrator that runs the plan's steps in order.
 */
internal class LoadPlanRouter<T : AdWrapper>(
    private val cxAdLoader: CXAdLoader<T>,
    private val snapshotProvider: () -> AuctionLoadSnapshot,
    private val orchestratorAdLoaderProvider: (Config.LoadPlan) -> AdLoader<T>,
    private val inlineConfigProvider: Config.LoadPlan?,
) : AdLoader<T> {
    /**
     * Built lazily on first use. A null plan, or one without EXTERNAL_MEDIATOR, yields null: steps
     * [CLOUDX_AUCTION] give null, while [CLOUDX_AUCTION, EXTERNAL_MEDIATOR] give an orchestrator.
     */
    private val orchestrator: AdLoader<T>? by lazy {
        inlineConfigProvider?.takeIf { STEP_EXTERNAL_MEDIATOR in it.steps }?.let(orchestratorAdLoaderProvider)
    }

    /**
     * Starts as cxAdLoader, so lastAuctionSnapshot can be read before any load; volatile because
     * loads and readers can be on different threads.
     */
    @Volatile
    private var last: AdLoader<T> = cxAdLoader

    override val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot get() = last.lastAuctionSnapshot

    override suspend fun load(loadStartTimeMs: Long, orchestrationId: String?): CXResult<LoadedAd<T>> {
        val loader = orchestrator ?: cxAdLoader
        last = loader
        // An identity check; the direct auction path gets a fresh auction id and the current
        // snapshot, while the orchestrator builds its own.
        return if (loader === cxAdLoader) {
            cxAdLoader.load(loadStartTimeMs, orchestrationId, randomUUID(), loadSnapshot = snapshotProvider())
        } else {
            loader.load(loadStartTimeMs, orchestrationId)
        }
    }

    /**
     * Each ad is released by the loader that produced it, chosen by its origin.
     */
    override fun release(loadedAd: LoadedAd<out T>) = loaderOf(loadedAd).release(loadedAd)

    /**
     * Expiry, show-start, dedup and render-failure hooks always go to cxAdLoader, even when the
     * orchestrator handles loads.
     */
    override fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) =
        cxAdLoader.trackExpiry(telemetry, source)

    override fun trackExpiryMetric(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) =
        cxAdLoader.trackExpiryMetric(telemetry, source)

    override fun trackExpiryLoss(telemetry: AdLoadTelemetry?) = cxAdLoader.trackExpiryLoss(telemetry)

    override fun onShowStarted(telemetry: AdLoadTelemetry?) = cxAdLoader.onShowStarted(telemetry)

    override fun clearAuctionDedup(auctionId: String) = cxAdLoader.clearAuctionDedup(auctionId)

    override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) =
        cxAdLoader.recordBidderRenderFailure(bidder, error, latencyMs)

    private fun loaderOf(loadedAd: LoadedAd<out T>): AdLoader<T> =
        if (loadedAd.origin == AdOrigin.EXTERNAL_MEDIATOR) orchestrator ?: cxAdLoader else cxAdLoader
}

/**
 * Runs a load plan: each step in order (the CloudX auction, or the first configured external
 * mediator), and the first fill ends the load. Every step shares one orchestration id.
 */
internal class OrchestratorAdLoader<T : AdWrapper>(
    private val adUnitId: String,
    private val adUnitCxName: String,
    private val adType: AdType,
    private val loadPlan: Config.LoadPlan,
    private val cxAdLoader: CXAdLoader<T>,
    private val wrapperFactory: (MediatorAttempt, MediatorAdLifecycleTracker) -> T?,
    private val lifecycleTrackerFactory: (TelemetryAuctionContext, String?, OrchestrationOutcome) -> MediatorAdLifecycleTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val timeProvider: TimeProviderService,
    private val auctionSnapshotProvider: () -> AuctionLoadSnapshot,
) : AdLoader<T> {
    private val logger = CXLogger.forAdUnit("OrchestratorAdLoader", adUnitId)

    /**
     * Replaced only when the auction step succeeds or a mediator fills, so a failed load keeps the
     * previous snapshot.
     */
    @Volatile
    override var lastAuctionSnapshot: CXAdLoader.AuctionSnapshot = CXAdLoader.AuctionSnapshot()
        private set

    override suspend fun load(loadStartTimeMs: Long, orchestrationId: String?): CXResult<LoadedAd<T>> {
        // Every step of this run shares this id; a fresh UUID is used when the caller gives none.
        val orchestration = orchestrationId ?: randomUUID()
        val outcome = OrchestrationOutcome(orchestration)
        // Read once, so every step sees the same mediator list and config payload.
        val snapshot = auctionSnapshotProvider()
        val startedAt = timeProvider.uptimeMillis()
        val orchestrationContext = TelemetryAuctionContext(
            adUnitId, adType.code, orchestration, adUnitName = adUnitCxName, configPayload = snapshot.configPayload,
        )
        eventTelemetryTracker.trackOrchestrationStart(orchestrationContext)
        var lastError: CloudXError? = null
        for ((index, step) in loadPlan.steps.withIndex()) {
            // Unknown step names, and a mediator step that built no wrapper, yield null and are
            // skipped.
            val result = when (step) {
                STEP_CLOUDX_AUCTION -> cxAdLoader.load(
                    loadStartTimeMs, orchestration, randomUUID(), orchestrationOutcome = outcome, loadSnapshot = snapshot,
                ).also { if (it is CXResult.Success) lastAuctionSnapshot = cxAdLoader.lastAuctionSnapshot }
                STEP_EXTERNAL_MEDIATOR -> runMediator(orchestration, outcome, snapshot, index)
                else -> null
            } ?: continue
            // A failure records its error and the loop goes on; a success returns at once, so
            // later steps never run.
            when (result) {
                is CXResult.Success -> {
                    // Set once the step has returned, so from here on the outcome holds the plan's
                    // step name.
                    outcome.selectedStep = step
                    logger.i("Load plan filled at step $step")
                    eventTelemetryTracker.trackOrchestratorSelection(
                        result.value.telemetry?.auction ?: orchestrationContext, step,
                        timeProvider.uptimeMillis() - startedAt, result.value.ad.revenue, null,
                    )
                    return result
                }
                is CXResult.Failure -> lastError = result.error
            }
        }
        // The last failing step's error wins; NO_FILL is used when every step was skipped, as with
        // steps [EXTERNAL_MEDIATOR] and no matching mediator.
        val error = lastError ?: CloudXErrorCode.NO_FILL.toCloudXError("No step of the load plan filled")
        eventTelemetryTracker.trackOrchestratorSelection(orchestrationContext, null, timeProvider.uptimeMillis() - startedAt, null, error)
        return CXResult.Failure(error)
    }

    /**
     * Tries the snapshot's mediator names in order and stops at the first one whose wrapper is
     * built, whether it fills or fails. It returns null only when no name builds a wrapper.
     */
    private suspend fun runMediator(
        orchestrationId: String,
        outcome: OrchestrationOutcome,
        snapshot: AuctionLoadSnapshot,
        step: Int,
    ): CXResult<LoadedAd<T>>? {
        for (name in snapshot.mediators) {
            // Each attempt gets a fresh attempt id, no floor and an empty payload.
            val attempt = MediatorAttempt(name, randomUUID(), null, "")
            val context = TelemetryAuctionContext(
                adUnitId, adType.code, orchestrationId, attempt.attemptId, adUnitCxName, name, configPayload = snapshot.configPayload,
            )
            // The tracker is created before the wrapper; when the wrapper is null it is discarded
            // unused.
            val tracker = lifecycleTrackerFactory(context, attempt.mediatorAttemptPayload, outcome)
            val wrapper = wrapperFactory(attempt, tracker) ?: continue
            val attemptStart = timeProvider.uptimeMillis()
            val loaded = wrapper.load(AdWrapperLoadParams(attempt.floor))
            // Posted for both outcomes, with the duration measured from attemptStart.
            eventTelemetryTracker.trackMediatorAttempt(
                context, timeProvider.uptimeMillis() - attemptStart, attempt.floor,
                loaded.successOrNull()?.revenue, loaded.failureOrNull(), attempt.mediatorAttemptPayload,
            )
            return when (loaded) {
                is CXResult.Success -> {
                    // The snapshot names the mediator and carries an empty auction payload.
                    lastAuctionSnapshot = CXAdLoader.AuctionSnapshot(context, "", name)
                    CXResult.Success(
                        LoadedAd(
                            wrapper = wrapper,
                            ad = loaded.value,
                            telemetry = AdLoadTelemetry(
                                context, "", "", attempt.mediatorAttemptPayload, AppBackgroundLatch.mark(),
                                FillOrigin(name, snapshot.configPayload, step, adUnitId, adUnitCxName, attempt.attemptId, name),
                            ),
                            origin = AdOrigin.EXTERNAL_MEDIATOR,
                            orchestrationId = orchestrationId,
                            winningBidderWireName = name,
                        )
                    )
                }
                is CXResult.Failure -> {
                    // The failed wrapper is destroyed before the failure is returned, which also
                    // ends the step, so any remaining mediator names are not tried.
                    wrapper.destroy()
                    loaded
                }
            }
        }
        return null
    }

    override fun release(loadedAd: LoadedAd<out T>) {
        // Mediator ads are destroyed directly; auction ads go back to cxAdLoader.
        if (loadedAd.origin == AdOrigin.EXTERNAL_MEDIATOR) loadedAd.wrapper.destroy() else cxAdLoader.release(loadedAd)
    }

    override fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) =
        cxAdLoader.trackExpiry(telemetry, source)

    override fun trackExpiryLoss(telemetry: AdLoadTelemetry?) = cxAdLoader.trackExpiryLoss(telemetry)

    /**
     * Removes this auction's reported-loss keys from the event tracker directly, where the router
     * delegates to cxAdLoader.
     */
    override fun clearAuctionDedup(auctionId: String) = eventTelemetryTracker.clearAuctionDedup(auctionId)

    override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) =
        cxAdLoader.recordBidderRenderFailure(bidder, error, latencyMs)
}
