/*
 * Runs an ad auction through the auction coordinator, then tries the ranked bids in order. For
 * each bid it waits for the network's adapter init, and for AppLovin Waterfall it also takes a
 * start permit. It then creates and loads the adapter under a timeout, runs the optional
 * ad-quality gate, and reports winner, loser and error telemetry. `load` may first replay a saved
 * bid and falls back to a fresh auction when replay doesn't apply or fails. `loadOrOptimistic` can
 * return a single-bid fill while its adapter load still runs as a `Deferred` in the caller's
 * scope. Each load resets `lastAuctionSnapshot` and publishes its outcome on a flow shared by
 * every loader, and the expiry and release hooks forget the saved bid and clear dedup state.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXAdQualityVerdict
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.noFillConfigPayload
import io.cloudx.sdk.internal.wireErrorCode
import io.cloudx.sdk.internal.toBidRequestString
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.toV2Format
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuse
import io.cloudx.sdk.internal.ads.coordinator.carriesPublisherTargeting
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.LossReason
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryBidOutcome
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError

import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.measureTimedValue

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [AdLoader] that runs an auction and loads the winning bid's adapter, with
 * optional saved-bid replay and optimistic (single-bid) fill.
 */
internal class CXAdLoader<T : AdWrapper> @Suppress("LongParameterList") constructor(
    private val adUnitId: String,
    private val adUnitName: String,
    private val auctionCoordinator: AuctionCoordinator,
    /** Adapter load budget used when the auction doesn't supply one. */
    private val adapterLoadTimeoutMillis: Long,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val adType: AdType,
    private val sessionMetricsTracker: SessionMetricsTracker,
    /** Creates the adapter's [LoadedAd] for a bid. */
    private val createAdapter: suspend (BidContext) -> LoadedAd<T>,
    /** Resolves the publisher's ad-quality gate per load; `null` skips evaluation. */
    private val adQualityGateProvider: () -> CloudXAdQualityGate? = AdQualityGateHolder::gate,
    /** Default for [optimisticLoadingEnabledProvider]. */
    private val optimisticLoadingEnabled: Boolean = false,
    /** Read per load: whether a single-bid auction may return an optimistic fill. */
    private val optimisticLoadingEnabledProvider: () -> Boolean = { optimisticLoadingEnabled },
    /** Post-bid flag reported with auction results when the auction carries none. */
    private val postBidEnabled: Boolean = false,
    private val currentAdapterConfigRevision: (io.cloudx.sdk.internal.AdNetwork) -> String? =
        AdNetwork::networkName,
    private val currentAdapterReady: (io.cloudx.sdk.internal.AdNetwork) -> Boolean = { true },
    private val currentAdapterInitFailed: (io.cloudx.sdk.internal.AdNetwork) -> Boolean = { false },
    private val hasAdapter: (Bid) -> Boolean = { true },
    private val waterfallStartCoordinator: WaterfallRequestStartCoordinator? = null,
    /** Suspends until the network's adapter init has concluded. */
    private val awaitAdapterInitConcluded: suspend (io.cloudx.sdk.internal.AdNetwork) -> AdapterInitOutcome,
    /** Saved-bid store for replaying a bid without an auction; `null` disables replay. */
    val cachedBidReuse: CachedBidReuse? = null,
    /**
     * Publisher extras, read per load. When present they are installed as
     * [LoadPublisherExtras] while the auction runs, and extras that carry
     * publisher targeting disable saved-bid replay.
     */
    private val publisherExtrasProvider: (() -> Map<String, Any?>?)? = null,
    /**
     * Shorter per-attempt budget used while a runnable bid follows a current
     * bid that isn't AppLovin Waterfall. `<= 0` disables it; the auction's own
     * value wins.
     */
    private val adLoadFallbackTimeoutMillis: Long = 0L,
) : AdLoader<T> {

    // Holds state shared by every `CXAdLoader` instance, whatever its ad unit or type, so one
    // collector sees auction results from all loaders.
    companion object {
        /**
         * With replay 0, results emitted while nobody collects are lost. With one buffer slot and
         * DROP_OLDEST, `tryEmit` never has to suspend: a slow collector just loses the older
         * pending result.
         */
        private val _auctionResults = MutableSharedFlow<AuctionResult>(
            replay = 0,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )

        /**
         * Read-only view handed to collectors, so only `emitAuctionResult` can publish.
         */
        val auctionResults: SharedFlow<AuctionResult> = _auctionResults.asSharedFlow()
    }

    /** Snapshot of the last auction's winner for telemetry correlation. */
    @Volatile
    override var lastAuctionSnapshot: AuctionSnapshot = AuctionSnapshot()
        // Only this loader writes the snapshot. `@Volatile` lets other threads read the latest one
        // without locking.
        private set

    // The default instance, with a null context, an empty payload and no bidder, means no winner
    // has been chosen yet.
    data class AuctionSnapshot(
        val context: TelemetryAuctionContext? = null,
        val auctionPayload: String = "",
        val winningBidderWireName: String? = null,
    )

    // Log lines from this loader are tagged with its ad unit id.
    private val logger = CXLogger.forAdUnit("CXAdLoader", adUnitId)

    /** Clears auction-scoped dedup state for the last auction. */
    fun clearAuctionDedup() {
        /**
         * Depends on the current snapshot. If a load has just reset it, or none has succeeded yet,
         * the context is null and nothing is cleared.
         */
        lastAuctionSnapshot.context?.auctionId?.let { auctionId ->
            eventTelemetryTracker.clearAuctionDedup(auctionId)
        }
    }

    // Clears dedup state for an explicit auction id, so it doesn't depend on the snapshot.
    override fun clearAuctionDedup(auctionId: String) {
        eventTelemetryTracker.clearAuctionDedup(auctionId)
    }

    // A null telemetry makes this a no-op. The saved bid is forgotten before the expiry is
    // reported, so an expired ad's bid can't be replayed by a later `load`. This variant reports
    // both the expiry event and the metric.
    override fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) {
        if (telemetry == null) return
        forgetSavedBid(telemetry)
        reportBidExpiry(
            eventTelemetryTracker,
            metricsTelemetryTracker::track,
            telemetry.auction,
            telemetry.auctionPayload,
            telemetry.bidPayload,
            source,
            telemetry.heldSince,
            telemetry.mediatorAttemptPayload,
        )
    }

    // Same as `trackExpiry`, but it reports only the expiry metric and no event.
    override fun trackExpiryMetric(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) {
        if (telemetry == null) return
        forgetSavedBid(telemetry)
        reportBidExpiryMetric(
            metricsTelemetryTracker::track,
            telemetry.auction,
            telemetry.auctionPayload,
            telemetry.bidPayload,
            source,
            telemetry.heldSince,
            telemetry.mediatorAttemptPayload,
        )
    }

    // Forgets the saved bid and reports the expiry only as a bid loss, with no expiry metric.
    override fun trackExpiryLoss(telemetry: AdLoadTelemetry?) {
        if (telemetry == null) return
        forgetSavedBid(telemetry)
        reportBidExpiryLoss(
            eventTelemetryTracker,
            telemetry.auction,
            telemetry.auctionPayload,
            telemetry.bidPayload,
            telemetry.mediatorAttemptPayload,
        )
    }

    // The saved bid and dedup state are looked up from the telemetry. With null telemetry only the
    // wrapper is destroyed.
    override fun release(loadedAd: LoadedAd<out T>) {
        // Drop the saved bid and the auction's dedup state before destroying the wrapper.
        loadedAd.telemetry?.let(::forgetSavedBid)
        loadedAd.telemetry?.auction?.auctionId?.let(eventTelemetryTracker::clearAuctionDedup)
        loadedAd.wrapper.destroy()
    }

    // Does nothing when replay is disabled or the telemetry carries no auction. Uses
    // `forgetBeforeShow` instead of `forget`, so the store can tell a shown ad from an expired or
    // released one.
    override fun onShowStarted(telemetry: AdLoadTelemetry?) {
        val reuse = cachedBidReuse ?: return
        val auction = telemetry?.auction ?: return
        try {
            // A null auction id returns from the whole method through the elvis. A failing delete
            // is only logged, so showing the ad goes on.
            reuse.forgetBeforeShow(auction.adUnitId, auction.auctionId ?: return)
        } catch (e: Exception) {
            logger.w("Could not delete the saved bid for ${auction.auctionId}", e)
        }
    }

    // Shared by the expiry and release paths. Any exception from the store is logged and
    // swallowed, so telemetry reporting still runs.
    private fun forgetSavedBid(telemetry: AdLoadTelemetry) {
        val reuse = cachedBidReuse ?: return
        try {
            reuse.forget(telemetry.auction.adUnitId, telemetry.auction.auctionId ?: return)
        } catch (e: Exception) {
            logger.w("Could not delete the saved bid for ${telemetry.auction.auctionId}", e)
        }
    }

    // Public entry point: each call gets a fresh random auction id and no mediator payload, so
    // saved-bid replay stays possible.
    override suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?,
    ): CXResult<LoadedAd<T>> = load(
        loadStartTimeMs = loadStartTimeMs,
        orchestrationId = orchestrationId,
        auctionId = randomUUID(),
    )

    /**
     * @param auctionId id the auction runs under.
     * @param mediatorAttemptPayload opaque mediator payload carried onto the
     *   bid context and telemetry; empty outside mediated loads.
     * @param orchestrationOutcome the mediated attempt's outcome; when non-null,
     *   its bid outcomes replace the auction's.
     */
    suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?,
        auctionId: String,
        mediatorAttemptPayload: String = "",
        orchestrationOutcome: OrchestrationOutcome? = null,
        loadSnapshot: AuctionLoadSnapshot? = null,
    ): CXResult<LoadedAd<T>> {
        // Reset first, so readers don't see the previous auction's winner while this one runs. If
        // the load fails, the snapshot stays empty.
        lastAuctionSnapshot = AuctionSnapshot()

        // Saved-bid replay is skipped when the publisher's extras carry targeting.
        val publisherExtras = publisherExtrasProvider?.invoke()?.toMap()
        // Example: extras without targeting, or no extras at all, with a store present make the
        // load eligible. The same flag becomes `saveWinner` below, so a targeted load is neither
        // replayed nor saved for later replay.
        val replayEligible = cachedBidReuse != null &&
                (publisherExtras == null || !carriesPublisherTargeting(publisherExtras))

        val replay = if (replayEligible) {
            // A non-null result here is always a success, because `replaySavedBid` turns every
            // failure into null.
            replaySavedBid(orchestrationId, mediatorAttemptPayload, orchestrationOutcome, loadSnapshot)
        } else {
            null
        }
        // A successful replay skips the auction entirely, so no `AuctionResult` is emitted for it.
        if (replay != null) return replay

        // Publisher extras are in the coroutine context while the auction runs.
        val auctionResult = withContext(publisherExtras?.let(::LoadPublisherExtras) ?: EmptyCoroutineContext) {
            // The loader passes through its id, timing and mediator inputs; bidding itself happens
            // inside the coordinator.
            auctionCoordinator.runAuction(
                auctionId, loadStartTimeMs, orchestrationId, mediatorAttemptPayload, loadSnapshot,
            )
        }
        // A failed auction returns its own error unchanged, so callers see the coordinator's error
        // code.
        val auction = when (auctionResult) {
            is CXResult.Success -> auctionResult.value
            is CXResult.Failure -> {
                // Only a no-fill auction publishes a result, with the config payload taken from
                // the error. Any other auction failure returns without emitting anything.
                if (auctionResult.error.code == CloudXErrorCode.NO_FILL) {
                    emitAuctionResult(
                        auctionId, filled = false,
                        orchestrationId = orchestrationId,
                        configPayload = auctionResult.error.noFillConfigPayload,
                    )
                }
                // Leaves `load` early, so `loadWinner` never runs for a failed auction.
                return auctionResult
            }
        }

        // An orchestration outcome's bid outcomes replace the auction's.
        val effectiveAuction = auction.copy(
            orchestrationOutcome = orchestrationOutcome,
            bidOutcomes = orchestrationOutcome?.bidOutcomes ?: auction.bidOutcomes,
        )
        // Fresh auctions compute their own bid outcomes (`frozenBidOutcomes` is null) and have no
        // expiry check. The winner is saved only when the load was eligible for replay.
        val winnerResult = loadWinner(
            effectiveAuction,
            frozenBidOutcomes = null,
            replayExpired = null,
            saveWinner = replayEligible,
        )

        // Published after the winner load, so `filled` reports whether any ranked bid actually
        // loaded, not just whether the auction returned bids. The auction's post-bid flag wins
        // over the constructor default.
        emitAuctionResult(
            auctionId, filled = winnerResult.isSuccess,
            auctionPayload = auction.auctionPayload,
            orchestrationId = orchestrationId,
            configPayload = auction.configPayload,
            postBid = auction.postBidEnabled ?: postBidEnabled,
        )
        // Returns the winner result as is, including the specific error that `loadWinnerScoped`
        // chooses.
        return winnerResult
    }

    /**
     * Loads the winner of a saved bid without running an auction. Returns
     * null when replay doesn't apply or the replayed load fails, so the
     * caller runs a regular auction.
     */
    private suspend fun replaySavedBid(
        orchestrationId: String?,
        mediatorAttemptPayload: String,
        orchestrationOutcome: OrchestrationOutcome?,
        loadSnapshot: AuctionLoadSnapshot?,
    ): CXResult<LoadedAd<T>>? {
        // Replay needs a saved-bid store.
        val reuse = cachedBidReuse ?: return null
        // Only plain, non-mediated loads can replay: any orchestration id, orchestration outcome
        // or non-empty mediator payload makes the caller run an auction.
        if (orchestrationId != null || orchestrationOutcome != null || mediatorAttemptPayload.isNotEmpty()) return null
        // No replay for a load nested inside another load.
        if (coroutineContext[LoadMarker.Key] != null) return null
        // The store decides whether a usable bid exists for this unit, type and snapshot. Null
        // falls through to a fresh auction.
        val bid = reuse.takeForReplay(adUnitId, adUnitName, adType, loadSnapshot) ?: return null
        logger.i("Replaying saved bid for auction ${bid.auction.auctionId} (age=${bid.bidAgeMs}ms)")
        // The saved bid's recorded outcomes are restored instead of being recomputed. The expiry
        // check is re-run after the adapter load, and `saveWinner = false` keeps the replayed bid
        // from being saved again.
        val result = loadWinner(bid.auction, bid.bidOutcomes, { reuse.isExpired(bid) }, saveWinner = false)
        return when (result) {
            is CXResult.Success -> {
                // Lets the store know the replay produced an ad.
                reuse.onReplayLoaded(bid)
                result
            }

            is CXResult.Failure -> {
                // `ADAPTER_AD_EXPIRED` comes only from the expiry check in `loadWinnerScoped`, so
                // the store can tell expiry apart from ordinary load errors.
                if (result.error.code == CloudXErrorCode.ADAPTER_AD_EXPIRED) {
                    reuse.onReplayExpired(bid)
                } else {
                    reuse.onReplayFailed(bid, result.error)
                }
                // Null makes `load` go on with a regular auction, so a failed replay costs time
                // but never turns into a load failure by itself.
                null
            }
        }
    }

    /**
     * Optimistic fill — see [OptimisticOutcome]. When the flag is on and the
     * auction returns a single bid that isn't AppLovin Waterfall, the created
     * ad is returned at once with its load running in [scope]; otherwise the
     * winner is loaded before returning.
     */
    override suspend fun loadOrOptimistic(
        scope: CoroutineScope,
        loadStartTimeMs: Long,
    ): OptimisticOutcome<T> = loadOrOptimistic(scope, loadStartTimeMs, null)

    // Both branches of the auction result return on their own.
    @Suppress("ReturnCount")
    internal suspend fun loadOrOptimistic(
        scope: CoroutineScope,
        loadStartTimeMs: Long,
        loadSnapshot: AuctionLoadSnapshot?,
    ): OptimisticOutcome<T> {
        // Reset for the same reason as in `load`. This path never replays saved bids and never
        // installs publisher extras.
        lastAuctionSnapshot = AuctionSnapshot()
        // Each optimistic load gets its own fresh auction id.
        val auctionId = randomUUID()
        return when (
            val auctionResult = auctionCoordinator.runAuction(auctionId, loadStartTimeMs, loadSnapshot = loadSnapshot)
        ) {
            is CXResult.Success -> {
                val auction = auctionResult.value
                // Taken right after the auction, so the optimistic fill's hold time starts before
                // the adapter is created.
                val heldSinceOptimistic = AppBackgroundLatch.mark()
                // The flag is read on each call. Example: one AdMob-style bid with the flag on
                // takes the optimistic path, while two bids, or a single AppLovin Waterfall bid,
                // take the blocking path.
                val optimistic = optimisticLoadingEnabledProvider() && auction.bids.size == 1 &&
                    auction.bids.single().adNetwork != AdNetwork.AppLovinWaterfall
                if (!optimistic) {
                    // The blocking path is the same ranked load as in `load`, except the winner is
                    // never saved for replay.
                    val result = loadWinner(auction, frozenBidOutcomes = null, replayExpired = null, saveWinner = false)
                    emitAuctionResult(
                        auctionId, filled = result.isSuccess,
                        auctionPayload = auction.auctionPayload,
                        configPayload = auction.configPayload,
                        postBid = auction.postBidEnabled ?: postBidEnabled,
                    )
                    // The caller gets a finished result and has no pending job to await.
                    OptimisticOutcome.Blocking(result)
                } else {
                    // Safe because `optimistic` requires exactly one bid.
                    val winner = auction.bids.single()
                    // Only creation is measured here, with the default budget, and the measured
                    // time includes any wait on the adapter init gate.
                    val (attempt, createDuration) = measureTimedValue { createAdapterResult(auction, winner) }
                    when (val createResult = attempt.result) {
                        is CXResult.Success -> {
                            val loadedAd = createResult.value
                            // Computed once from the gate wait. Example: a 5000ms budget with a
                            // 1200ms gate wait leaves 3800ms, and a 4950ms wait is floored to
                            // 100ms.
                            val budget = remainingLoadBudgetMs(auction, attempt.gateWaitMs)
                            // ATOMIC lets the body start even if the scope is cancelled before
                            // scheduling. That way `loadAdapter` runs and its `finally` can
                            // destroy a wrapper that never loaded.
                            val pending = scope.async(start = CoroutineStart.ATOMIC) {
                                val (loadResult, loadDuration) = measureTimedValue {
                                    loadAdapter(loadedAd.wrapper, budget)
                                }
                                // Load telemetry for the optimistic fill is reported from inside
                                // the job once the load finishes, not when `Optimistic` is
                                // returned.
                                trackAdapterLoad(
                                    auction, winner, loadDuration.inWholeMilliseconds,
                                    loadResult.failureOrNull(), budget,
                                )
                                // The ad-quality gate runs only after a successful load and only
                                // when a gate is configured.
                                val qualityBlock = if (
                                    loadResult is CXResult.Success && adQualityGateProvider() != null
                                ) {
                                    // Returns an error only when the block can't be delegated to
                                    // the wrapper's revoker.
                                    evaluateAdQualityForOptimisticFill(loadedAd, auction, winner)
                                } else {
                                    null
                                }
                                // A quality block turns a successful load into a failure.
                                // Otherwise the load result passes through unchanged.
                                qualityBlock?.let { CXResult.Failure(it) } ?: loadResult
                            }
                            // Recorded before the load finishes: the single bid is marked SERVED
                            // with no failed or unattempted bids, because it is the only
                            // candidate.
                            registerBidOutcomes(auction, winner, failedLoads = emptyList(), notAttempted = emptyList())
                            // Sets the snapshot and tracks a load success right away, even though
                            // the adapter load may still fail in `pending`.
                            val winnerTelemetry = notifyWinner(auction, winner, heldSinceOptimistic)
                            // `filled = true` is published optimistically, whatever `pending`
                            // later yields.
                            emitAuctionResult(
                                auctionId, filled = true,
                                auctionPayload = auction.auctionPayload,
                                configPayload = auction.configPayload,
                                postBid = auction.postBidEnabled ?: postBidEnabled,
                            )
                            // The returned ad carries the winner telemetry. The caller must await
                            // `pending` to learn whether the adapter actually loaded.
                            OptimisticOutcome.Optimistic(
                                loadedAd.copy(telemetry = winnerTelemetry),
                                pending,
                            )
                        }

                        is CXResult.Failure -> {
                            // The init-gate wait is not adapter-load latency.
                            val loadDuration = loadDurationExcludingGate(createDuration, attempt.gateWaitMs)
                            // The budget is recomputed from the same gate wait, so the reported
                            // timeout matches what a load would have received.
                            trackAdapterLoad(
                                auction, winner, loadDuration, createResult.error,
                                remainingLoadBudgetMs(auction, attempt.gateWaitMs),
                            )
                            // A creation failure is reported as an internal-error loss for the
                            // only bid.
                            notifyBidError(auction, winner, createResult.error)
                            emitAuctionResult(
                                auctionId, filled = false,
                                auctionPayload = auction.auctionPayload,
                                configPayload = auction.configPayload,
                                postBid = auction.postBidEnabled ?: postBidEnabled,
                            )
                            // No job was started, so the caller gets the creation error directly.
                            OptimisticOutcome.Blocking(createResult)
                        }
                    }
                }
            }

            is CXResult.Failure -> {
                // Mirrors `load`: only a no-fill auction publishes a result.
                if (auctionResult.error.code == CloudXErrorCode.NO_FILL) {
                    emitAuctionResult(
                        auctionId, filled = false,
                        configPayload = auctionResult.error.noFillConfigPayload,
                    )
                }
                // Rewraps the error, since the auction's failure type is not the fill type.
                OptimisticOutcome.Blocking(CXResult.Failure(auctionResult.error))
            }
        }
    }

    /** Publishes an [AuctionResult] on [auctionResults]. */
    @Suppress("LongParameterList")
    private fun emitAuctionResult(
        auctionId: String,
        filled: Boolean,
        auctionPayload: String = "",
        orchestrationId: String? = null,
        configPayload: String? = null,
        postBid: Boolean = postBidEnabled,
    ) {
        // The result of `tryEmit` is not checked. With DROP_OLDEST and one buffer slot the emit
        // never has to wait. Arguments are positional, in `AuctionResult`'s declared order.
        _auctionResults.tryEmit(
            AuctionResult(
                adType, auctionId, adUnitId, filled,
                auctionPayload, postBid, orchestrationId, configPayload,
            ),
        )
    }

    /**
     * Loads the winner of a settled [auction]. [frozenBidOutcomes] and
     * [replayExpired] are set for a replayed saved bid.
     */
    private suspend fun loadWinner(
        auction: Auction,
        frozenBidOutcomes: List<TelemetryBidOutcome>? = null,
        replayExpired: (() -> Boolean)? = null,
        saveWinner: Boolean = false,
    ): CXResult<LoadedAd<T>> = coroutineScope {
        // `coroutineScope` gives the loop a scope tied to this call, so `ensureActive` stops the
        // candidate loop once the caller is cancelled.
        loadWinnerScoped(auction, this, replayExpired, frozenBidOutcomes, saveWinner)
    }

    /**
     * Loads the auction winner by trying the ranked bids one after another.
     *
     * Each candidate gets its own adapter-load budget.
     */
    private suspend fun loadWinnerScoped(
        auction: Auction,
        scope: CoroutineScope,
        replayExpired: (() -> Boolean)?,
        frozenBidOutcomes: List<TelemetryBidOutcome>?,
        saveWinner: Boolean,
    ): CXResult<LoadedAd<T>> {
        // Bids are tried in list order, so their rank order comes from the auction.
        val bids = auction.bids
        // An empty bid list fails with NO_FILL before any telemetry is sent.
        if (bids.isEmpty()) {
            return CloudXErrorCode.NO_FILL.toFailure("No bids to load")
        }

        // The winner's hold time is measured from the start of selection, not from when its own
        // load finished.
        val selectionStartMark = AppBackgroundLatch.mark()
        var lastError: CloudXError? = null
        // Set once a started AppLovin Waterfall request fails. From then on no further bids are
        // tried.
        var activeWaterfallLoaded = false
        // Collected so the winner's outcomes can mark these bids as FAILED_LOAD.
        val failedBids = mutableListOf<Bid>()

        for ((index, candidateBid) in bids.withIndex()) {
            // A cancelled caller stops here, before another adapter is created.
            scope.ensureActive()
            // Example: with a 5000ms budget and a 1500ms fallback, a non-Waterfall bid at index 0
            // followed by a runnable bid gets 1500ms. The last bid gets the full 5000ms.
            val bidAdapterBudgetMs = adapterLoadBudgetMs(auction, index)
            // The measured time covers the init wait, the creation and the load together. The init
            // wait is subtracted below.
            val (adapterStart, adapterLoadDuration) = measureTimedValue {
                createAndLoadAdapter(auction, candidateBid, bidAdapterBudgetMs)
            }
            val result = adapterStart.result

            // Every adapter load is tracked, successful or not.
            trackAdapterLoad(
                auction,
                candidateBid,
                loadDurationExcludingGate(adapterLoadDuration, adapterStart.gateWaitMs),
                result.failureOrNull(),
                remainingLoadBudgetMs(auction, adapterStart.gateWaitMs, bidAdapterBudgetMs),
            )

            when (result) {
                is CXResult.Success -> {
                    val loadedAd = result.value
                    logger.i("Loaded: ${candidateBid.adNetwork.networkName} (rank=${candidateBid.rank})")

                    // Without a gate every load is allowed, and no quality request is built.
                    val adQuality = if (adQualityGateProvider() != null) {
                        evaluateAdQuality(loadedAd, auction, candidateBid)
                    } else CloudXAdQualityVerdict.Allowed
                    // A blocked ad counts as a failed bid: the wrapper is destroyed, a loss is
                    // reported and the loop moves on to the next bid.
                    if (adQuality is CloudXAdQualityVerdict.Blocked) {
                        logger.i("Ad-quality blocked: ${candidateBid.adNetwork.networkName} (${adQuality.reason})")
                        // The gate holder is notified before `destroy`, so it lets go of the
                        // wrapper first.
                        AdQualityGateHolder.notifyDestroyed(loadedAd.wrapper)
                        loadedAd.wrapper.destroy()
                        failedBids.add(candidateBid)
                        // Kept as `lastError`, so a single-bid auction that is blocked fails with
                        // AD_QUALITY_BLOCKED and not NO_FILL.
                        lastError = CloudXErrorCode.AD_QUALITY_BLOCKED.toCloudXError(adQuality.reason)
                        // Move on to the next ranked bid.
                        notifyBidError(auction, candidateBid, lastError)
                        continue
                    }

                    // Re-check expiry AFTER load() completes — ads can expire during load().
                    if (replayExpired?.invoke() == true) {
                        // Only replays pass `replayExpired`. The ad is dropped even though it
                        // loaded, and the remaining bids are not tried.
                        logger.i("Saved bid expired while loading: ${candidateBid.adNetwork.networkName}")
                        AdQualityGateHolder.notifyDestroyed(loadedAd.wrapper)
                        loadedAd.wrapper.destroy()
                        // The expiry is reported as a loss only. `replaySavedBid` sees
                        // `ADAPTER_AD_EXPIRED` and informs the store through `onReplayExpired`.
                        val telemetryContext = toAuctionContext(auction)
                        reportBidExpiryLoss(
                            eventTelemetryTracker,
                            telemetryContext,
                            auction.auctionPayload,
                            candidateBid.bidPayload,
                        )
                        return CloudXErrorCode.ADAPTER_AD_EXPIRED.toFailure("Saved bid expired while loading")
                    }

                    var wonAuction = auction
                    val wonCandidateBid = candidateBid
                    // Bids after the winner were never attempted. They become LOADED_NOT_SHOWN
                    // outcomes and LOST_TO_HIGHER_BID losses.
                    var remainingCandidates = bids.drop(index + 1)
                    // A replay restores the outcomes recorded with the saved bid and is never
                    // saved again.
                    if (frozenBidOutcomes != null) {
                        auction.bidOutcomes.setBidOutcomes(
                            auctionId = auction.auctionId,
                            auctionPayload = auction.auctionPayload,
                            bidOutcomes = frozenBidOutcomes,
                        )
                    } else {
                        // Fresh auctions compute outcomes from this attempt's failed and
                        // unattempted bids. The same list is handed to the store when the winner
                        // is saved.
                        val bidOutcomes = registerBidOutcomes(
                            auction,
                            wonCandidateBid,
                            failedBids,
                            remainingCandidates,
                        )
                        // Only fresh, untargeted `load` calls reach here with `saveWinner` set.
                        if (saveWinner) {
                            cachedBidReuse?.onWinnerLoaded(
                                adUnitId = adUnitId,
                                adUnitName = wonAuction.adUnitName ?: adUnitName,
                                adType = adType,
                                auction = wonAuction,
                                winner = wonCandidateBid,
                                bidOutcomes = bidOutcomes,
                            )
                        }
                    }

                    // Sets the snapshot and tracks the load success before the losers, so the
                    // success event uses the winner's context.
                    val winnerTelemetry = notifyWinner(wonAuction, wonCandidateBid, selectionStartMark)
                    // Losses are reported only for bids after the winner. Earlier failures were
                    // already reported as errors.
                    notifyLosers(wonAuction, remainingCandidates)

                    // The returned ad carries the telemetry that the expiry, show and release
                    // hooks use later.
                    return loadedAd.copy(telemetry = winnerTelemetry).toSuccess()
                }

                is CXResult.Failure -> {
                    // The per-attempt budget is logged, so fallback-shortened timeouts can be seen
                    // in the logs.
                    logger.w("Failed: ${candidateBid.adNetwork.networkName} (rank=${candidateBid.rank}, budget=${bidAdapterBudgetMs}ms)")
                    lastError = result.error
                    failedBids.add(candidateBid)
                    // Each failed bid gets its own internal-error loss, carrying the adapter's
                    // error.
                    notifyBidError(auction, candidateBid, lastError)
                    // Once an AppLovin waterfall request has started, the remaining candidates
                    // are reported as losers and not tried.
                    if (candidateBid.adNetwork == AdNetwork.AppLovinWaterfall && adapterStart.networkRequestStarted) {
                        // The failing Waterfall bid already got an error loss above. Only the bids
                        // after it are reported as lost to a higher bid.
                        notifyLosers(auction, bids.drop(index + 1))
                        activeWaterfallLoaded = true
                    }
                    // Stops the loop, so the later bids reported as losers are never attempted.
                    if (activeWaterfallLoaded) break
                }
            }
        }

        // Example: three bids that all time out give a generic NO_FILL, while one bid that times
        // out returns its ADAPTER_LOAD_TIMEOUT error, and so does a started Waterfall that fails
        // mid-list.
        return if (bids.size == 1 || activeWaterfallLoaded) {
            // Single candidate or a started AppLovin waterfall:
            // return the actual error so callers can use its errorCode.
            val error = lastError
            if (error != null) {
                error.toFailure()
            } else {
                CloudXErrorCode.NO_FILL.toFailure("No fill - all ${bids.size} candidates failed to load")
            }
        } else {
            CloudXErrorCode.NO_FILL.toFailure("No fill - all ${bids.size} candidates failed to load")
        }
    }

    /**
     * Records the served, failed and not-attempted bids on the auction's
     * outcome collector and returns the recorded list.
     */
    private fun registerBidOutcomes(
        auction: Auction,
        winner: Bid,
        failedLoads: List<Bid>,
        notAttempted: List<Bid>,
    ): List<TelemetryBidOutcome> {
        // Order is winner first, then failed loads, then unattempted bids. With no failures or
        // remaining bids the list holds only the SERVED entry.
        val outcomes = buildList {
            add(TelemetryBidOutcome(winner.bidPayload, TelemetryBidOutcome.Outcome.SERVED))
            failedLoads.forEach { add(TelemetryBidOutcome(it.bidPayload, TelemetryBidOutcome.Outcome.FAILED_LOAD)) }
            notAttempted.forEach { add(TelemetryBidOutcome(it.bidPayload, TelemetryBidOutcome.Outcome.LOADED_NOT_SHOWN)) }
        }
        // Stored on the auction's own outcome collector under its id and payload. The same list is
        // returned so it can be saved with the winner.
        auction.bidOutcomes.setBidOutcomes(auction.auctionId, auction.auctionPayload, outcomes)
        return outcomes
    }

    /**
     * Snapshots the winner into [lastAuctionSnapshot], tracks the load success
     * and returns the ad's load telemetry.
     */
    private fun notifyWinner(
        auction: Auction,
        winner: Bid,
        heldSince: BackgroundMark,
    ): AdLoadTelemetry {
        // Built with the winner applied to the fill origin, so later telemetry and
        // `clearAuctionDedup()` can use this auction's id.
        lastAuctionSnapshot = AuctionSnapshot(
            context = toAuctionContext(auction, winner.adNetwork),
            auctionPayload = auction.auctionPayload,
            winningBidderWireName = winner.adNetwork.toBidRequestString(),
        )

        // Non-null, because the snapshot was just assigned with a context.
        val context = lastAuctionSnapshot.context!!
        eventTelemetryTracker.trackLoadSuccess(
            context, auction.auctionPayload, winner.bidPayload,
            auction.mediatorAttemptPayload, auction.cachedBidReuse,
        )
        // Carries the hold mark and the winner-aware origin. Later expiry reports use this
        // telemetry instead of the snapshot, which may have moved on.
        return AdLoadTelemetry(
            auction = requireNotNull(lastAuctionSnapshot.context),
            auctionPayload = auction.auctionPayload,
            bidPayload = winner.bidPayload,
            mediatorAttemptPayload = auction.mediatorAttemptPayload,
            heldSince = heldSince,
            origin = fillOrigin(auction, winner.adNetwork),
        )
    }

    /** Tracks a [LossReason.LOST_TO_HIGHER_BID] loss for each of [losers]. */
    private fun notifyLosers(auction: Auction, losers: List<Bid>) {
        // Each loser gets its own loss event, all under an auction context without a winner.
        for (bid in losers) {
            eventTelemetryTracker.trackLoss(
                auction = toAuctionContext(auction),
                auctionPayload = auction.auctionPayload,
                bidPayload = bid.bidPayload,
                reason = LossReason.LOST_TO_HIGHER_BID,
                mediatorAttemptPayload = auction.mediatorAttemptPayload,
            )
        }
    }

    /** Tracks a [LossReason.INTERNAL_ERROR] loss for [bid] carrying [error]. */
    private fun notifyBidError(auction: Auction, bid: Bid, error: CloudXError) {
        // Used for creation, load and quality failures alike. The error travels with the loss so
        // the cause is kept.
        eventTelemetryTracker.trackLoss(
            auction = toAuctionContext(auction),
            auctionPayload = auction.auctionPayload,
            bidPayload = bid.bidPayload,
            reason = LossReason.INTERNAL_ERROR,
            error = error,
            mediatorAttemptPayload = auction.mediatorAttemptPayload,
        )
    }

    /** Builds the auction's [TelemetryAuctionContext], naming [winner] when supplied. */
    private fun toAuctionContext(auction: Auction, winner: AdNetwork? = null): TelemetryAuctionContext =
        fillOrigin(auction, winner).toTelemetryAuctionContext(adType, auction.orchestrationId)

    /** The auction's fill origin, or one for this ad unit, with [winner] applied when given. */
    private fun fillOrigin(auction: Auction, winner: AdNetwork? = null): FillOrigin {
        // Falls back to an origin built from this loader's unit id, unit name and the auction id,
        // with its other fields null or zero.
        val origin = auction.origin ?: FillOrigin(null, null, 0, adUnitId, adUnitName, auction.auctionId)
        // Without a winner the origin is returned unchanged.
        return if (winner != null) origin.withWinner(winner) else origin
    }

    /** Outcome of creating (and possibly loading) the adapter for one bid. */
    private data class CreateAttempt<T>(
        val result: CXResult<T>,
        /** Time spent waiting for the adapter init before the create. */
        val gateWaitMs: Long,
        /** Whether the wrapper had started its network request. */
        val networkRequestStarted: Boolean = false,
    )

    /** Creates the adapter for [bid] and loads it within the remaining budget. */
    private suspend fun createAndLoadAdapter(
        auction: Auction,
        bid: Bid,
        budgetMs: Long,
    ): CreateAttempt<LoadedAd<T>> {
        /**
         * Creation runs under the same per-attempt budget as the load, so the init wait is bounded
         * by it.
         */
        val attempt = createAdapterResult(auction, bid, budgetMs)
        /**
         * A creation failure returns the attempt unchanged, with `networkRequestStarted` left
         * false.
         */
        val loadedAd = when (val created = attempt.result) {
            is CXResult.Success -> created.value
            is CXResult.Failure -> return attempt
        }
        /**
         * The load gets what is left of the attempt budget after the init wait, floored by
         * `remainingLoadBudgetMs`.
         */
        val loadResult = loadAdapter(loadedAd.wrapper, remainingLoadBudgetMs(auction, attempt.gateWaitMs, budgetMs))
        /**
         * Read after the load, so it reflects whether the vendor request started during this
         * attempt. `loadWinnerScoped` uses it to stop at a started Waterfall.
         */
        val didStartNetworkRequest = loadedAd.wrapper.didStartNetworkRequest
        /**
         * Only logs. The timeout error is still returned as is.
         */
        if (bid.adNetwork == AdNetwork.AppLovinWaterfall &&
            loadResult.failureOrNull()?.code == CloudXErrorCode.ADAPTER_LOAD_TIMEOUT &&
            !didStartNetworkRequest
        ) {
            logger.w("AppLovin Waterfall load timed out before vendor request invocation")
        }
        /**
         * On success the wrapper is kept and the loaded ad value replaces the one from creation.
         */
        val result: CXResult<LoadedAd<T>> = when (loadResult) {
            is CXResult.Success -> CXResult.Success(loadedAd.copy(ad = loadResult.value))
            is CXResult.Failure -> loadResult
        }
        /**
         * The copy keeps the gate wait from creation and adds the load result and the request
         * flag.
         */
        return attempt.copy(result = result, networkRequestStarted = didStartNetworkRequest)
    }

    // Example: 3200ms measured with a 1200ms gate wait reports 2000ms. A gate wait longer than the
    // measurement reports 0.
    private fun loadDurationExcludingGate(measured: Duration, gateWaitMs: Long): Long =
        (measured.inWholeMilliseconds - gateWaitMs).coerceAtLeast(0L)

    /**
     * Budget left after [gateWaitMs], never below 100ms, or below [budgetMs]
     * itself when that is a shortened budget under 100ms.
     */
    private fun remainingLoadBudgetMs(
        auction: Auction,
        gateWaitMs: Long,
        budgetMs: Long = adapterLoadBudgetMs(auction),
    ): Long {
        // The full budget tells whether `budgetMs` was shortened by the fallback.
        val adapterLoadBudgetMs = adapterLoadBudgetMs(auction)
        // Example: a shortened 80ms budget gets an 80ms floor, while a full 5000ms budget, or a
        // shortened 1500ms one, gets a 100ms floor.
        val floorMs = if (budgetMs < adapterLoadBudgetMs) minOf(100L, budgetMs) else 100L
        // Example: 5000ms with a 300ms wait gives 4700ms, 5000ms with a 4990ms wait gives 100ms,
        // and 80ms with a 50ms wait gives 80ms.
        return (budgetMs - gateWaitMs).coerceAtLeast(floorMs)
    }

    // The auction's own timeout, when present, replaces the constructor default.
    private fun adapterLoadBudgetMs(auction: Auction) =
        auction.adapterLoadTimeoutMillis ?: adapterLoadTimeoutMillis

    /**
     * Per-attempt budget for the bid at [bidIndex]: the fallback timeout
     * replaces the full budget only while the current bid isn't AppLovin
     * Waterfall and a runnable bid follows it (see [adLoadFallbackTimeoutMillis]).
     */
    private fun adapterLoadBudgetMs(auction: Auction, bidIndex: Int): Long {
        // The full budget is the starting point. It can only be lowered to the fallback, never
        // raised.
        val budgetMs = adapterLoadBudgetMs(auction)
        // The auction's fallback wins over the constructor's.
        val fallbackMs = auction.adLoadFallbackTimeoutMillis ?: adLoadFallbackTimeoutMillis
        val currentBid = auction.bids.getOrNull(bidIndex)
        // A fallback of zero or less, or a Waterfall bid at this index, keeps the full budget.
        if (fallbackMs <= 0 || currentBid?.adNetwork == AdNetwork.AppLovinWaterfall) return budgetMs
        // Only bids after this one count, and known-unrunnable ones are skipped. Example: bids [A,
        // B], where B's adapter init failed, give A the full budget.
        val runnableTailAhead = auction.bids.drop(bidIndex + 1).any { !isKnownUnrunnable(it) }
        // `minOf` keeps a fallback larger than the full budget from lengthening the attempt.
        return if (runnableTailAhead) minOf(budgetMs, fallbackMs) else budgetMs
    }

    /** A bid that cannot be attempted in this session. */
    private fun isKnownUnrunnable(bid: Bid): Boolean =
        waterfallSelectionError(bid) != null ||
            currentAdapterInitFailed(bid.adNetwork) ||
            !hasAdapter(bid)

    // Non-Waterfall bids never fail selection here. For Waterfall, the checks run as malformed
    // selection, then request mismatch, then stale config revision.
    private fun waterfallSelectionError(bid: Bid): String? {
        if (bid.adNetwork != AdNetwork.AppLovinWaterfall) return null
        if (bid.invalidWaterfallSelection) return "Malformed AppLovin Waterfall selection"
        // The selection must name this loader's ad unit and this ad type's format.
        if (!matchesWaterfallRequest(bid)) return "AppLovin Waterfall selection does not match the current request"
        // The bid's revision must equal what `currentAdapterConfigRevision` reports now for
        // AppLovin Waterfall.
        if (
            bid.adapterExtras.getString("configRevision") !=
            currentAdapterConfigRevision(AdNetwork.AppLovinWaterfall)
        ) return "Stale AppLovin Waterfall config revision"
        return null
    }

    private suspend fun createAdapterResult(
        auction: Auction,
        bid: Bid,
        budgetMs: Long = adapterLoadBudgetMs(auction),
    ): CreateAttempt<LoadedAd<T>> {
        // Declared outside the `try`, so a creation exception still reports how long the init wait
        // took.
        var gateWaitMs = 0L
        val result: CXResult<LoadedAd<T>> = try {
            // The `return` inside `let` leaves the whole method. No waiting has happened yet, so
            // the gate wait is 0.
            waterfallSelectionError(bid)?.let { error ->
                return CreateAttempt(
                    CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(error),
                    0L,
                )
            }
            // Wait for the network's adapter init to conclude, within the load budget.
            val initWait = withTimeoutOrNull(budgetMs) {
                // Bounded by this attempt's budget. Null means the budget ran out before the init
                // concluded.
                awaitAdapterInitConcluded(bid.adNetwork)
            }
            // On a timeout the whole budget counts as waited.
            val initWaitMs = initWait?.waitedMs ?: budgetMs
            gateWaitMs = initWaitMs
            // The metric is sent only when there was a wait, and its flag marks whether the wait
            // timed out.
            if (initWaitMs > 0) {
                logger.i("Waited ${initWaitMs}ms for ${bid.adNetwork} init before load")
                metricsTelemetryTracker.track(
                    TelemetryMetric.AdapterLoadWaitedOnInit(
                        bid.adNetwork.networkName,
                        initWaitMs,
                        initWait == null,
                    ),
                )
            }
            // Fails the attempt with a load timeout, so `loadWinnerScoped` can move on to the next
            // bid.
            if (initWait == null) {
                logger.w("Init gate timed out after ${budgetMs}ms for ${bid.adNetwork}")
                return CreateAttempt(
                    CloudXErrorCode.ADAPTER_LOAD_TIMEOUT.toFailure("Adapter init did not conclude within ${budgetMs}ms"),
                    gateWaitMs,
                )
            }
            // A failed init skips adapter creation for this bid.
            if (initWait.failed) {
                logger.w("${bid.adNetwork} init failed, not creating an adapter for this load")
                return CreateAttempt(
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toFailure("Adapter init failed for ${bid.adNetwork}"),
                    gateWaitMs,
                )
            }
            // AppLovin Waterfall loads need a start permit for the selection's config revision.
            val gate = when (bid.adNetwork) {
                // Only AppLovin Waterfall bids get a start gate. Other networks pass null.
                AdNetwork.AppLovinWaterfall -> {
                    // A missing revision throws here and is reported by the catch below as an
                    // adapter creation failure.
                    val revision = requireNotNull(
                        bid.adapterExtras.getString("configRevision"),
                    )
                    // Checked before asking for a permit, so no permit is taken for a network that
                    // isn't ready.
                    if (!currentAdapterReady(bid.adNetwork)) {
                        return CreateAttempt(
                            CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toFailure(
                                "AppLovin Waterfall is not ready for vendor invocation",
                            ),
                            gateWaitMs,
                        )
                    }
                    // With no coordinator a plain gate is used. A refused permit becomes the
                    // attempt's failure, and a granted one is turned into a coordinator gate.
                    when (val permit = waterfallStartCoordinator?.createPermit(revision)) {
                        null -> NetworkRequestStartGate()
                        is CXResult.Failure -> return CreateAttempt(permit, gateWaitMs)
                        is CXResult.Success -> waterfallStartCoordinator!!.createGate(permit.value)
                    }
                }
                else -> null
            }
            // The start gate travels to the adapter in the bid context.
            val context = toBidContext(auction, bid, startGate = gate)
            val adapter = createAdapter(context)
            // The orchestration id comes from the bid context, which reads it from the auction.
            adapter.copy(orchestrationId = context.orchestrationId).toSuccess()
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so it cancels the load instead of counting as a creation
            // failure.
            throw e
        } catch (e: Exception) {
            logger.e("Failed to create ad", e)
            // Any other exception, including one from `createAdapter`, becomes
            // ADAPTER_INITIALIZATION_ERROR and is also tracked as an error event.
            val adError = CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                "Adapter creation failed: ${e.message}",
                e,
            )
            eventTelemetryTracker.trackError(adError.message, e.stackTraceToString())
            CXResult.Failure(adError)
        }
        // Normal path: the created ad or the caught failure, with the recorded gate wait.
        return CreateAttempt(result, gateWaitMs)
    }

    // Both extras must match: this loader's ad unit id and the v2 format of its ad type.
    private fun matchesWaterfallRequest(bid: Bid): Boolean =
        bid.adapterExtras.getString("cloudx_ad_unit_id") == adUnitId &&
            bid.adapterExtras.getString("format") == adType.toV2Format()

    /**
     * Loads [adapter] within [timeoutMs]. A wrapper whose load did not
     * succeed is destroyed.
     */
    private suspend fun loadAdapter(
        adapter: T,
        timeoutMs: Long = adapterLoadTimeoutMillis,
    ): CXResult<CloudXAd> {
        // Tells `finally` whether this method still owns the wrapper.
        var succeeded = false
        try {
            logger.d("Loading adapter (timeout=${timeoutMs}ms)")
            // Exceeding the timeout throws `TimeoutCancellationException`. It is caught before the
            // general cancellation handler because it is a subclass of it.
            val result = withTimeout(timeoutMs) { adapter.loadAdapterResult() }
            succeeded = result.isSuccess
            return result
        } catch (e: TimeoutCancellationException) {
            // A timeout becomes ADAPTER_LOAD_TIMEOUT and does not propagate as cancellation.
            logger.w("Load timeout ${timeoutMs}ms", e)
            val cloudXError =
                CloudXErrorCode.ADAPTER_LOAD_TIMEOUT.toCloudXError("Adapter load timeout after ${timeoutMs}ms", e)
            return CXResult.Failure(cloudXError)
        } catch (e: CancellationException) {
            // Caller cancellation is rethrown after `finally` destroys the wrapper.
            throw e
        } catch (e: Exception) {
            // Other exceptions become INTERNAL_ERROR and are tracked as error events.
            logger.e("Load failed", e)
            val cloudXError =
                CloudXErrorCode.INTERNAL_ERROR.toCloudXError("Adapter loading failed: ${e.message}", e)
            eventTelemetryTracker.trackError(cloudXError.message, e.stackTraceToString())
            return CXResult.Failure(cloudXError)
        } finally {
            // The wrapper is destroyed after a failure result, a timeout, an exception or a
            // cancellation. A successful wrapper is returned, and its owner must release it.
            if (!succeeded) {
                adapter.destroy()
            }
        }
    }

    /**
     * Tracks the ADAPTER_LOAD metric and records the per-bidder load outcome.
     * [effectiveTimeoutMs] is the budget the attempt ran under.
     */
    private fun trackAdapterLoad(
        auction: Auction,
        bid: Bid,
        durationMs: Long,
        error: CloudXError?,
        effectiveTimeoutMs: Long,
    ) {
        // Reported under an auction context without a winner, with the error turned into telemetry
        // form when present.
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterLoad(
                auction = toAuctionContext(auction),
                auctionPayload = auction.auctionPayload,
                mediatorAttemptPayload = auction.mediatorAttemptPayload,
                bidPayload = bid.bidPayload,
                durationMs = durationMs,
                error = error?.toTelemetryError(),
            ),
        )
        // The same duration and budget also feed the per-bidder session metrics.
        recordBidderLoadOutcome(bid, durationMs, error, effectiveTimeoutMs)
    }

    /**
     * Records a bidder's load success or failure on the session metrics;
     * no-fill failures are not counted.
     */
    private fun recordBidderLoadOutcome(bid: Bid, durationMs: Long, error: CloudXError?, effectiveTimeoutMs: Long) {
        // The bidder is identified by the network's bid-request string.
        val bidder = bid.adNetwork.toBidRequestString()
        if (error == null) {
            sessionMetricsTracker.recordBidderLoadSuccess(bidder)
            return
        }
        // Example: a no-fill or adapter no-fill error records neither success nor failure. A
        // timeout records a failure with its wire code when it has one.
        val code = error.code.code
        if (code != CloudXErrorCode.NO_FILL.code && code != CloudXErrorCode.ADAPTER_NO_FILL.code) {
            sessionMetricsTracker.recordBidderLoadFailure(
                bidder, error.wireErrorCode ?: code, durationMs, effectiveTimeoutMs, adType.toV2Format(),
            )
        }
    }

    /**
     * Records a bidder's render failure on the session metrics; skipped when
     * [bidder] is null or the error is a no-fill.
     */
    override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) {
        // No bidder means there is nothing to attribute the failure to.
        if (bidder == null) return
        val code = error.code.code
        // No-fill errors are skipped here too, matching the load-failure rule.
        if (code == CloudXErrorCode.NO_FILL.code || code == CloudXErrorCode.ADAPTER_NO_FILL.code) return
        // Prefers the error's wire code over the internal code.
        sessionMetricsTracker.recordBidderRenderFailure(
            bidder, error.wireErrorCode ?: code, latencyMs, adType.toV2Format(),
        )
    }

    /**
     * @param startGate network-request start gate for AppLovin Waterfall
     *   loads; null for other networks.
     */
    private fun toBidContext(
        auction: Auction,
        winningBid: Bid,
        startGate: NetworkRequestStartGate? = null,
    ): BidContext = BidContext(
        auctionId = auction.auctionId,
        adUnitId = adUnitId,
        adUnitName = auction.adUnitName ?: adUnitName,
        adType = adType,
        auctionPayload = auction.auctionPayload,
        arbiterAuctionPayload = auction.arbiterAuctionPayload,
        bid = winningBid,
        orchestrationId = auction.orchestrationId,
        mediatorAttemptPayload = auction.mediatorAttemptPayload,
        bidReceivedAtElapsedRealtime = auction.bidReceivedAtElapsedRealtime,
        origin = fillOrigin(auction, winningBid.adNetwork),
        networkRequestStartGate = startGate,
        orchestrationOutcome = auction.orchestrationOutcome,
        adaptiveRequest = auction.adaptiveRequest,
        bidOutcomes = auction.bidOutcomes,
        cachedBidReuse = auction.cachedBidReuse,
    )

    /**
     * Runs the ad-quality gate on an optimistic fill. Returns the blocking
     * error when the fill must fail; `null` when it passes or the wrapper's
     * own revoker handles the block.
     */
    private suspend fun evaluateAdQualityForOptimisticFill(
        loadedAd: LoadedAd<out T>,
        auction: Auction,
        bid: Bid,
    ): CloudXError? {
        // Uses the same gate evaluation as the ranked load.
        val verdict = evaluateAdQuality(loadedAd, auction, bid)
        // Allowed, or any other non-blocking verdict, keeps the optimistic fill.
        if (verdict !is CloudXAdQualityVerdict.Blocked) return null
        logger.i("Ad-quality blocked an optimistic fill: ${bid.adNetwork.networkName} (${verdict.reason})")
        val blocked = CloudXErrorCode.AD_QUALITY_BLOCKED.toCloudXError(verdict.reason)
        // The loss is reported whether the block fails the fill or is handed to the revoker.
        notifyBidError(auction, bid, blocked)
        // When the wrapper has a revoker, it takes over the block and the fill stays successful
        // here.
        val revoker = loadedAd.wrapper.adQualityRevoker
        if (revoker == null) {
            // Without a revoker the fill fails; release the wrapper from the gate.
            AdQualityGateHolder.notifyDestroyed(loadedAd.wrapper)
            return blocked
        }
        // The revoker gets the gate's reason text.
        revoker(verdict.reason)
        return null
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun evaluateAdQuality(
        loadedAd: LoadedAd<out T>,
        auction: Auction,
        bid: Bid,
    ): CloudXAdQualityVerdict {
        // A gate that disappears between the caller's check and this call counts as Allowed.
        val gate = adQualityGateProvider() ?: return CloudXAdQualityVerdict.Allowed
        val adapter = loadedAd.wrapper
        val request = buildAdQualityRequest(loadedAd, auction, bid)
        // Attach the request to the wrapper before evaluation starts.
        adapter.adQualityRequest = request
        return try {
            // A gate that doesn't answer within its own evaluation timeout fails open as Allowed.
            withTimeoutOrNull(gate.evaluationTimeoutMs) { gate.runAdQualityGate(request) }
                ?: CloudXAdQualityVerdict.Allowed
        } catch (e: CancellationException) {
            // Cancellation during evaluation destroys the loaded wrapper before rethrowing, so no
            // loaded ad is left behind.
            AdQualityGateHolder.notifyDestroyed(adapter)
            adapter.destroy()
            throw e
        } catch (e: LinkageError) {
            logger.e("Ad-quality gate link failure, failing open", e)
            CloudXAdQualityVerdict.Allowed
        } catch (e: Exception) {
            // A throwing gate fails open.
            logger.e("Ad-quality gate threw, failing open", e)
            // Any other exception from the gate also counts as Allowed, so the ad is still served.
            CloudXAdQualityVerdict.Allowed
        }
    }

    /** Assembles the publisher-facing [CloudXAdQualityRequest] for a loaded ad. */
    private fun buildAdQualityRequest(
        loadedAd: LoadedAd<out T>,
        auction: Auction,
        bid: Bid,
    ): CloudXAdQualityRequest =
        CloudXAdQualityRequest(
            loadedAd.wrapper,
            loadedAd.wrapper,
            adType.toCloudXAdFormat(),
            adUnitId,
            adUnitName,
            loadedAd.ad.placement,
            bid.networkPlacement,
            bid.adNetwork.networkName,
            bid.id,
            auction.auctionId,
            bid.revenue,
            bid.creativeId,
            null,
            bid.bidPayload.ifBlank { null },
            AdQualityGateHolder.buildRevoke(loadedAd.wrapper),
        )
}
