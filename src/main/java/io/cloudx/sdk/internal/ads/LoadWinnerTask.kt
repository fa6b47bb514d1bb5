package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdQualityVerdict
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.failureOrNull
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Loads the auction winner by trying the ranked bids one after another.
 *
 * Each candidate gets its own adapter-load budget.
 */
internal class LoadWinnerTask(
  private val loader: CXAdLoader<*>,
  private val auction: Auction,
  private val replayExpired: (() -> Boolean)?,
  private val frozenBidOutcomes: List<BidOutcome>?,
  private val saveWinner: Boolean,
) {
  suspend fun invoke(scope: CoroutineScope): CXResult<LoadedAd> {
    val bids = auction.bids
    if (bids.isEmpty()) {
      return CloudXErrorCode.NO_FILL.toFailure("No bids to load")
    }

    // Taken once before the first candidate, so winner telemetry covers the whole selection,
    // including time spent on bids that failed.
    val selectionStartMark = AppBackgroundLatch.mark()
    var lastError: CloudXError? = null
    var activeWaterfallLoaded = false
    val failedBids = mutableListOf<Bid>()

    for ((index, candidateBid) in bids.withIndex()) {
      // Stops before starting another adapter load if the caller's scope was cancelled.
      scope.ensureActive()
      // The budget depends on the bid's rank index, so each candidate is given its own limit.
      val bidAdapterBudgetMs = loader.adapterLoadBudgetMs(auction, index)
      val (adapterStart, adapterLoadDuration) = measureTimedValue {
        loader.createAndLoadAdapter(auction, candidateBid, bidAdapterBudgetMs)
      }
      val result = adapterStart.result

      // Every adapter load is tracked, successful or not.
      loader.trackAdapterLoad(
        auction = auction,
        bid = candidateBid,
        duration = loader.loadDurationExcludingGate(adapterLoadDuration, adapterStart.gateWaitMs),
        result = result.failureOrNull(),
        remainingAuctionBudgetMs = loader.remainingLoadBudgetMs(
          auction = auction,
          waitedMs = adapterStart.gateWaitMs,
          budgetMs = bidAdapterBudgetMs
        )
      )

      when (result) {
        is CXResult.Success -> {
          val loadedAd = result.value
          loader.logger.i("Loaded: ${candidateBid.adNetwork.networkName} (rank=${candidateBid.rank})")

          // Without a gate provider every loaded ad counts as allowed.
          val adQuality = if (loader.adQualityGateProvider() != null) {
            loader.evaluateAdQuality(loadedAd, auction, candidateBid)
          } else CloudXAdQualityVerdict.Allowed
          // A blocked ad is destroyed and added to the failed bids, so a later winner reports it
          // as failed in its outcomes.
          if (adQuality is CloudXAdQualityVerdict.Blocked) {
            loader.logger.i("Ad-quality blocked: ${candidateBid.adNetwork.networkName} (${adQuality.reason})")
            AdQualityGateHolder.notifyDestroyed(loadedAd.wrapper)
            (loadedAd.wrapper as CloudXDestroyable).destroy()
            failedBids.add(candidateBid)
            lastError = CloudXErrorCode.AD_QUALITY_BLOCKED.toCloudXError(adQuality.reason)
            // Move on to the next ranked bid.
            loader.notifyBidError(auction, candidateBid, lastError)
            continue
          }

          // Re-check expiry AFTER load() completes — ads can expire during load().
          if (replayExpired?.invoke() == true) {
            // Expiry ends the whole task, and the remaining bids are not tried.
            loader.logger.i("Saved bid expired while loading: ${candidateBid.adNetwork.networkName}")
            AdQualityGateHolder.notifyDestroyed(loadedAd.wrapper)
            (loadedAd.wrapper as CloudXDestroyable).destroy()
            var telemetryContext = with(loader) { auction.toAuctionContext() }
            reportBidExpiryLoss(
              loader.eventTelemetryTracker,
              telemetryContext,
              auction.auctionPayload,
              candidateBid.bidPayload,
            )
            return CloudXErrorCode.ADAPTER_AD_EXPIRED.toFailure("Saved bid expired while loading")
          }

          var wonAuction = auction
          val wonCandidateBid = candidateBid
          // Bids ranked after the winner. With five bids and a winner at index 1, indices 2 to 4
          // remain and are reported as losers.
          var remainingCandidates = bids.drop(index + 1)
          // Frozen outcomes are stored as given, and the winner is not saved for reuse.
          if (frozenBidOutcomes != null) {
            auction.bidOutcomes.setBidOutcomes(
              auctionId = auction.auctionId,
              auctionPayload = auction.auctionPayload,
              bidOutcomes = frozenBidOutcomes,
            )
          } else {
            val bidOutcomes = loader.registerBidOutcomes(
              auction,
              winnerBid = wonCandidateBid,
              failedBids = failedBids,
              unprocessedBids = remainingCandidates,
            )
            if (saveWinner) {
              loader.cachedBidReuse?.onWinnerLoaded(
                adUnitId = loader.adUnitId,
                adUnitName = wonAuction.adUnitName ?: loader.adUnitName,
                adType = loader.adType,
                auction = wonAuction,
                winner = wonCandidateBid,
                bidOutcomes = bidOutcomes,
              )
            }
          }

          val winnerTelemetry = loader.notifyWinner(wonAuction, wonCandidateBid, selectionStartMark)
          loader.notifyLosers(wonAuction, remainingCandidates)

          return loadedAd.copy(telemetry = winnerTelemetry).toSuccess()
        }

        is CXResult.Failure -> {
          loader.logger.w("Failed: ${candidateBid.adNetwork.networkName} (rank=${candidateBid.rank}, budget=${bidAdapterBudgetMs}ms)")
          lastError = result.error
          failedBids.add(candidateBid)
          loader.notifyBidError(auction, candidateBid, lastError)
          // Once an AppLovin waterfall request has started, the remaining candidates
          // are reported as losers and not tried.
          if (candidateBid.adNetwork == AdNetwork.AppLovinWaterfall && adapterStart.networkRequestStarted) {
            loader.notifyLosers(auction, bids.drop(index + 1))
            // Also makes the final result keep the waterfall's own error instead of NO_FILL.
            activeWaterfallLoaded = true
          }
          if (activeWaterfallLoaded) break
        }
      }
    }

    // With several candidates the individual errors are folded into NO_FILL. With one candidate,
    // or a started waterfall, the last adapter error is returned as is.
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

}
