package io.cloudx.sdk.internal.ads.cachedbid

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.Auction
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.FillOrigin
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.parseSavedBid
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryBidOutcome
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.randomUUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Saves winning interstitial bids to a [CachedBidStore] and replays them on a later load.
 *
 *  1. Only cacheable interstitial wins are saved, and only records of the requested ad type are replayed.
 *  2. Records saved by this process are never replayed or swept by it.
 *  3. A saved bid is only used or dropped after the store's claim succeeds.
 *  4. Every drop is reported to telemetry with its reason.
 */
internal class CachedBidReuse(
    private val store: CachedBidStore,
    /** Whether the adapter for the given network has been started. */
    private val adapterStarted: (AdNetwork) -> Boolean,
    private val autoTime: AutoTimeProvider,
    private val trackMetric: (TelemetryMetric) -> Unit,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val processToken: String = PROCESS_TOKEN,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {

    private val logger = CXLogger.forComponent("CachedBidReuse")

    /** A pending expiry check and the auction it belongs to. */
    private class ExpiryCheck(
        val auctionId: String,
        val job: Job,
    )

    /** One pending expiry check per ad unit. */
    private val expiryChecks = ConcurrentHashMap<String, ExpiryCheck>()

    // When it's saved

    /** Save the winning bid, persisting a re-creatable payload snapshot. */
    fun onWinnerLoaded(
        adUnitId: String,
        adUnitName: String,
        adType: AdType,
        auction: Auction,
        winner: Bid,
        bidOutcomes: List<TelemetryBidOutcome>,
    ) {
        try {
            // Only cacheable interstitial wins are saved.
            if (!winner.cacheable || adType != AdType.Interstitial) return

            // Guarded and unknown networks are never saved.
            if (winner.adNetwork.isGuarded) return

            // Orchestrated auctions are not saved.
            if (auction.orchestrationId != null) return

            // Auctions that carry a mediator attempt payload are not saved.
            if (auction.mediatorAttemptPayload.isNotEmpty()) return

            // Without a bid payload there is nothing to replay.
            if (winner.bidPayload.isEmpty()) return

            // A replayed auction is not saved again.
            if (auction.cachedBidReuse != null) return

            val configPayload = auction.configPayload ?: return

            // Both clocks are read together so the received time can be placed on the wall clock
            // with one consistent pair of readings.
            val nowElapsedMs = timeProvider.elapsedRealtime()
            val nowWallMs = timeProvider.currentTime()
            val ttlMs = winner.effectiveTtl.inWholeMilliseconds
            // Expiry is measured from when the bid was received, or from now if that is unknown.
            // For example, a bid received 2,000 ms ago with a 30,000 ms TTL is deleted 28,000 ms
            // from now.
            val receivedElapsedMs = auction.bidReceivedAtElapsedRealtime ?: nowElapsedMs

            // The store calls the block to build the record. A null result means nothing is
            // written.
            store.save(adUnitId, auction.auctionId) {
                // Skip the write when the device clock is not set automatically.
                if (!autoTime.isAutoTime()) return@save null
                CachedBidRecord(
                    processToken = processToken,
                    adUnitId = adUnitId,
                    adUnitName = auction.adUnitName ?: adUnitName,
                    adType = adType,
                    auctionId = auction.auctionId,
                    auctionPayload = auction.auctionPayload,
                    arbiterAuctionPayload = auction.arbiterAuctionPayload,
                    configPayload = configPayload,
                    bidder = winner.adNetwork.networkName,
                    revenue = winner.revenue,
                    exp = winner.exp,
                    effectiveTtlMs = ttlMs,
                    bidJson = winner.rawJson.toString(),
                    roundId = winner.roundId,
                    lineItemId = winner.lineItemId,
                    bidOutcomes = bidOutcomes,
                    savedAtWallMs = cachedBidSavedAtWallMs(receivedElapsedMs, nowElapsedMs, nowWallMs),
                )
            }
            // Delete the record once the bid's TTL has passed.
            deleteAtExpiry(adUnitId, auction.auctionId, receivedElapsedMs + ttlMs)
        } catch (e: CancellationException) {
            // CancellationException is rethrown so that the broad Exception catch does not swallow
            // coroutine cancellation.
            throw e
        } catch (e: Exception) {
            logger.w("Could not save the winning bid for $adUnitId", e)
        }
    }

    // When the ad loads

    /**
     * Try to replay the saved bid for the ad unit, or null when a normal auction should run instead.
     */
    suspend fun takeForReplay(
        adUnitId: String,
        adUnitName: String?,
        adType: AdType,
        loadSnapshot: AuctionLoadSnapshot?,
    ): CachedBidReplay? = try {
        // Store reads run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            take(adUnitId, adUnitName, adType, loadSnapshot)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failing read falls back to a normal auction.
        logger.w("Could not read the saved bid for $adUnitId: ${e.javaClass.simpleName}")
        // Any failure other than cancellation just means no replay for this load.
        null
    }

    private suspend fun take(
        adUnitId: String,
        adUnitName: String?,
        adType: AdType,
        loadSnapshot: AuctionLoadSnapshot?,
    ): CachedBidReplay? {
        val found = when (val read = store.read(adUnitId)) {
            // No record means no replay and no telemetry.
            CachedBidRead.Missing -> return null

            CachedBidRead.Unreadable -> {
                // The stored record cannot be read: report the drop.
                trackMetric(
                    TelemetryMetric.CachedBidDropped(
                        auction = TelemetryAuctionContext(
                            orchestrationId = "",
                            adUnitId = adUnitId,
                            adType = adType.name,
                            adUnitName = adUnitName,
                        ),
                        auctionPayload = null,
                        bidPayload = null,
                        reason = TelemetryMetric.CachedBidDropped.Reason.Unreadable,
                        errorCode = null,
                        ageMs = 0,   // age unknown
                    )
                )
                return null
            }

            is CachedBidRead.Found -> read
        }
        val record = found.record
        // A record saved by this process is not replayed by it.
        if (record.processToken == processToken) return null

        val verdict = verdictNow(record)
        val now = timeProvider.elapsedRealtime()
        // ageMs is 0 when the clock is rewound or untrusted.
        val ageMs = ageMs(verdict)
        // The bid is parsed before the claim so the drop reason is known, but nothing is reported
        // until the claim succeeds.
        val bid = parseSavedBid(record.bidJson, record.roundId, record.lineItemId)

        val dropReason: TelemetryMetric.CachedBidDropped.Reason? = when {
            // Saved for another ad format.
            record.adType != adType -> TelemetryMetric.CachedBidDropped.Reason.FormatMismatch

            bid == null -> TelemetryMetric.CachedBidDropped.Reason.Unparseable

            bid.adNetwork.isGuarded -> TelemetryMetric.CachedBidDropped.Reason.GuardedNetwork

            // A fresh bid still cannot be replayed unless its network's adapter has been started.
            verdict is CachedBidExpiryVerdict.Fresh -> if (adapterStarted(bid.adNetwork)) null else TelemetryMetric.CachedBidDropped.Reason.LoadFailed
            else -> dropReason(verdict)
        }

        // Nothing is replayed or dropped before the claim: a bid claimed by another instance is
        // theirs to account for, not ours to double-count.
        if (!store.claim(adUnitId, found.version, record.auctionId)) return null

        // Whenever bid is null or the verdict is not Fresh, dropReason is already set. The extra
        // tests let bid and verdict be used below as non-null and Fresh.
        if (dropReason != null || bid == null || verdict !is CachedBidExpiryVerdict.Fresh) {
            trackMetric(
                TelemetryMetric.CachedBidDropped(
                    auction = record.metricAuction(),
                    auctionPayload = record.auctionPayload,
                    bidPayload = bid?.bidPayload.orEmpty(),
                    reason = dropReason ?: TelemetryMetric.CachedBidDropped.Reason.Unparseable,
                    errorCode = CloudXErrorCode.ADAPTER_NOT_INITIALIZED.code.takeIf { dropReason == TelemetryMetric.CachedBidDropped.Reason.LoadFailed },
                    ageMs = ageMs,
                )
            )
            return null
        }

        // Use the load's origin when there is one, with the saved config payload and ad unit name.
        val origin = (loadSnapshot?.origin(adUnitId, record.auctionId, adUnitName)
            ?: FillOrigin(null, null, 0, adUnitId, adUnitName, record.auctionId))
            .copy(configPayload = record.configPayload, adUnitName = record.adUnitName)
        // The replayed auction always holds exactly one bid, which the bids.single() calls rely
        // on.
        return CachedBidReplay(
            auction = Auction(
                auctionId = record.auctionId,
                bids = listOf(bid),
                auctionPayload = record.auctionPayload,
                arbiterAuctionPayload = record.arbiterAuctionPayload,
                bidReceivedAtElapsedRealtime = backdatedReceivedAtElapsedMs(now, bid.effectiveTtl.inWholeMilliseconds, verdict.remainingMs),
                adapterLoadTimeoutMillis = loadSnapshot?.adapterLoadTimeoutMillis,
                origin = origin,
                postBidEnabled = loadSnapshot?.postBidEnabled,
                cachedBidReuse = CachedBidReuseMark(savedAgeMs = ageMs),
            ),
            bidOutcomes = record.bidOutcomes,
            bidAgeMs = ageMs,
            metricAuction = record.metricAuction(),
            takenAtElapsedMs = now,
            expiresAtElapsedMs = now + verdict.remainingMs,
            resave = record.copy(processToken = processToken),
        )
    }

    /** The current expiry verdict for a freshly-read record, per the runtime's [AutoTimeProvider]. */
    private fun verdictNow(record: CachedBidRecord): CachedBidExpiryVerdict {
        val isAutoTime = autoTime.isAutoTime()
        return decideCachedBidExpiry(record, timeProvider.currentTime(), isAutoTime)
    }

    /** Age carried by a verdict; 0 when the verdict carries none. */
    private fun ageMs(verdict: CachedBidExpiryVerdict): Long = when (verdict) {
        is CachedBidExpiryVerdict.Fresh -> verdict.ageMs
        is CachedBidExpiryVerdict.Expired -> verdict.ageMs
        else -> 0
    }

    /** The drop reason for a not-usable verdict; null for [CachedBidExpiryVerdict.Fresh]. */
    private fun dropReason(verdict: CachedBidExpiryVerdict): TelemetryMetric.CachedBidDropped.Reason? = when (verdict) {
        is CachedBidExpiryVerdict.Fresh -> null
        is CachedBidExpiryVerdict.Expired -> TelemetryMetric.CachedBidDropped.Reason.Expired
        CachedBidExpiryVerdict.ClockRewound -> TelemetryMetric.CachedBidDropped.Reason.ClockRewound
        CachedBidExpiryVerdict.UntrustedClock -> TelemetryMetric.CachedBidDropped.Reason.UntrustedClock
    }

    // Once per load

    /** Record that this replay loaded, and save the bid again under this process's token. */
    fun onReplayLoaded(replay: CachedBidReplay) {
        trackMetric(
            TelemetryMetric.CachedBidReused(
                auction = replay.metricAuction,
                auctionPayload = replay.auction.auctionPayload,
                bidPayload = replay.auction.bids.single().bidPayload,
                ageMs = replay.bidAgeMs,
            )
        )
        // Only a replay that carries a record to re-save is saved again. The reused metric is sent
        // regardless.
        val resave = replay.resave ?: return
        try {
            store.save(resave.adUnitId, resave.auctionId) { resave }
            // This replaces any pending expiry check for the ad unit with one at the replay's own
            // expiry.
            deleteAtExpiry(resave.adUnitId, resave.auctionId, replay.expiresAtElapsedMs)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w("Could not save the replayed bid for ${resave.adUnitId}", e)
        }
    }

    // When it doesn't work out

    fun onReplayFailed(replay: CachedBidReplay, error: CloudXError) {
        trackMetric(
            replay.dropped(
                reason = TelemetryMetric.CachedBidDropped.Reason.LoadFailed,
                errorCode = error.code.code,
            )
        )
    }

    /** Whether the replay is past its TTL. */
    fun isExpired(replay: CachedBidReplay): Boolean =
        timeProvider.elapsedRealtime() >= replay.expiresAtElapsedMs

    /** The replay expired before it could be shown — record the drop. */
    fun onReplayExpired(replay: CachedBidReplay) {
        trackMetric(replay.dropped(TelemetryMetric.CachedBidDropped.Reason.Expired))
    }

    /**
     * Cancels the pending expiry check for the auction and deletes its record if this process saved it.
     */
    fun forget(adUnitId: String, auctionId: String) {
        cancelExpiryCheck(adUnitId, auctionId)
        store.deleteIfSavedHere(adUnitId, auctionId)
    }

    /** Like [forget], but deletes the record right away. */
    fun forgetBeforeShow(adUnitId: String, auctionId: String) {
        cancelExpiryCheck(adUnitId, auctionId)
        store.deleteNowIfSavedHere(adUnitId, auctionId)
    }

    /** Stop, close the store and forget everything. */
    fun discard() {
        // Cancelling the scope first stops pending checks and sweeps before the store is closed. A
        // cancelled scope launches nothing afterwards.
        stop()
        store.close()
        store.clearAll()
    }

    /** Forget everything. */
    fun clearAll() = store.clearAll()

    /** Drops expired saved bids and schedules expiry checks for the fresh ones. */
    fun sweepExpired(): Job = scope.launch {
        try {
            // Every stored record is swept, and records saved by this process are skipped inside
            // sweep.
            store.readAll().forEach(::sweep)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w("Could not sweep the saved bids: ${e.javaClass.simpleName}")
        }
    }

    /** Cancels all pending expiry checks and sweeps. */
    fun stop() = scope.cancel()

    private fun sweep(found: CachedBidRead.Found) {
        val record = found.record
        // Skip records saved by this process.
        if (record.processToken == processToken) return

        val verdict = verdictNow(record)
        val now = timeProvider.elapsedRealtime()
        when (val reason = dropReason(verdict)) {
            // A fresh record from another process gets a check at its expiry. When the check
            // fires, it re-reads whatever record is stored by then and sweeps that record again.
            null -> scheduleExpiryCheck(
                adUnitId = record.adUnitId,
                auctionId = record.auctionId,
                atElapsedMs = now + (verdict as CachedBidExpiryVerdict.Fresh).remainingMs,
                replacePending = false,
            ) {
                (store.readNow(record.adUnitId) as? CachedBidRead.Found)?.let(::sweep)
            }

            else -> {
                // Only the instance that claims the record reports the drop.
                if (store.claim(record.adUnitId, found.version, record.auctionId)) {
                    val bid = parseSavedBid(record.bidJson, record.roundId, record.lineItemId)
                    trackMetric(
                        TelemetryMetric.CachedBidDropped(
                            auction = record.metricAuction(),
                            auctionPayload = record.auctionPayload,
                            bidPayload = bid?.bidPayload.orEmpty(),
                            reason = reason,
                            errorCode = null,
                            ageMs = ageMs(verdict),
                        )
                    )
                }
            }
        }
    }

    /** Deletes this auction's saved record at [expiresAtElapsedMs] if this process saved it. */
    private fun deleteAtExpiry(adUnitId: String, auctionId: String, expiresAtElapsedMs: Long) {
        scheduleExpiryCheck(
            adUnitId = adUnitId,
            auctionId = auctionId,
            atElapsedMs = expiresAtElapsedMs,
            replacePending = true,
        ) {
            store.deleteIfSavedHere(adUnitId, auctionId)
        }
    }

    private fun scheduleExpiryCheck(
        adUnitId: String,
        auctionId: String,
        atElapsedMs: Long,
        replacePending: Boolean,
        action: () -> Unit,
    ) {
        // The job is created lazily so its body cannot run before check is assigned and
        // registered; check must exist for the body's remove(adUnitId, check) to match.
        lateinit var check: ExpiryCheck
        val job = scope.launch(start = CoroutineStart.LAZY) {
            awaitElapsed(atElapsedMs)
            // The entry is removed before the action runs, because the action may schedule a new
            // check for the same ad unit. sweep's putIfAbsent would refuse it while this entry is
            // still present.
            expiryChecks.remove(adUnitId, check)
            guarded("check the saved bid for $adUnitId") { action() }
        }
        check = ExpiryCheck(auctionId = auctionId, job = job)
        // Saving a bid replaces the pending check for the ad unit and cancels the replaced job. A
        // sweep leaves an existing check in place.
        if (replacePending) {
            expiryChecks.put(adUnitId, check)?.job?.cancel()
        } else if (expiryChecks.putIfAbsent(adUnitId, check) != null) {
            // This job was never started, so cancelling it runs no body.
            job.cancel()
            return
        }
        // remove(key, value) only removes this check. A newer check that replaced it under the
        // same ad unit stays registered.
        job.invokeOnCompletion { expiryChecks.remove(adUnitId, check) }
        job.start()
    }

    private fun cancelExpiryCheck(adUnitId: String, auctionId: String) {
        val pending = expiryChecks[adUnitId] ?: return
        // Matching the auction and removing by value means forgetting an older auction never
        // cancels a newer auction's check for the same ad unit.
        if (pending.auctionId == auctionId && expiryChecks.remove(adUnitId, pending)) {
            pending.job.cancel()
        }
    }

    /** Waits until the elapsed-realtime clock reaches [atMs], rechecking at least every [RECHECK_MS]. */
    private suspend fun awaitElapsed(atMs: Long) {
        while (true) {
            val remainingMs = atMs - timeProvider.elapsedRealtime()
            if (remainingMs <= 0L) return
            // The wait is capped at RECHECK_MS, so the deadline is re-read against timeProvider's
            // clock at least once a minute. For example, 150,000 ms remaining is waited out as
            // 60,000 + 60,000 + 30,000.
            delay(remainingMs.coerceAtMost(RECHECK_MS))
        }
    }

    /**
     * Inline, so the block may call non-suspending code and cancellation still propagates.
     */
    private inline fun guarded(what: String, block: () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w("Could not $what: ${e.javaClass.simpleName}")
        }
    }

    // ─── Telemetry decoration ───────────────────────────────────────────────────────────────────

    private fun CachedBidReplay.dropped(
        reason: TelemetryMetric.CachedBidDropped.Reason,
        errorCode: Int? = null,
    ): TelemetryMetric.CachedBidDropped =
        TelemetryMetric.CachedBidDropped(
            auction = metricAuction,
            auctionPayload = auction.auctionPayload,
            bidPayload = auction.bids.single().bidPayload,
            reason = reason,
            errorCode = errorCode,
            ageMs = bidAgeMs + (timeProvider.elapsedRealtime() - takenAtElapsedMs).coerceAtLeast(0),
        )

    /** The auction context reported with a saved record's metrics. */
    private fun CachedBidRecord.metricAuction(): TelemetryAuctionContext =
        TelemetryAuctionContext(
            orchestrationId = auctionId,
            adUnitId = adUnitId,
            adType = adType.name,
            adUnitName = adUnitName,
            mediator = "cloudx",
            winningNetwork = bidder,
            configPayload = configPayload,
        )

    /**
     * Unknown networks count as guarded, so a bid whose network is not recognised is never saved
     * or replayed.
     */
    private val AdNetwork.isGuarded: Boolean
        // Unknown networks are treated as guarded.
        get() = this in GUARDED_NETWORKS || this == AdNetwork.Unknown

    companion object {
        /** Networks whose bids are never saved or replayed. */
        val GUARDED_NETWORKS = setOf(
            AdNetwork.GoogleWaterfall,
            AdNetwork.GoogleAdManager,
            AdNetwork.AppLovinWaterfall,
            AdNetwork.AppLovin,
        )

        /**
         * This is created once when the companion is initialised, so it stays the same for the
         * life of the process. It is how records saved by this process are told apart from others.
         */
        val PROCESS_TOKEN = randomUUID()

        /**
         * This is the longest single wait in awaitElapsed, in milliseconds.
         */
        const val RECHECK_MS = 60_000L
    }
}
