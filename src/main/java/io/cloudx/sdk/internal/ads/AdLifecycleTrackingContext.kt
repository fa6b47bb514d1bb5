/*
 * Builds the context that an ad's lifecycle telemetry carries about its auction, deriving it from
 * the BidContext of the bid that won. It combines the auction ids, the payloads, the outcomes and
 * any cached-bid reuse mark.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuseMark
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/**
 * When origin is set, its own telemetry conversion is used; otherwise the fallback names "cloudx"
 * as mediator and the bid's network as winner, and a null orchestrationId becomes an empty string.
 * isPrebid is true only for GoogleWaterfall or GoogleAdManager bids, and bidId is the bid's
 * creativeId.
 */
internal fun BidContext.toAdLifecycleTrackingContext() =
    AdLifecycleTrackingContext(
        telemetry = origin
            ?.toTelemetryAuctionContext(adType, orchestrationId)
            ?: TelemetryAuctionContext(
                auctionId = auctionId,
                adUnitId = adUnitId,
                orchestrationId = orchestrationId.orEmpty(),
                adType = adType.name,
                adUnitName = adUnitName,
                mediator = "cloudx",
                winningNetwork = bid.adNetwork.networkName,
            ),
        adType = adType,
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        mediatorAttemptPayload = mediatorAttemptPayload,
        bidId = bid.creativeId,
        isPrebid = bid.adNetwork == AdNetwork.GoogleWaterfall || bid.adNetwork == AdNetwork.GoogleAdManager,
        orchestrationOutcome = orchestrationOutcome,
        bidOutcomes = bidOutcomes,
        cachedBidReuse = cachedBidReuse,
    )

/** What an ad's lifecycle telemetry (impression, click, close, destroy) says of its auction. */
internal data class AdLifecycleTrackingContext(
    val telemetry: TelemetryAuctionContext,
    val adType: AdType,
    val auctionPayload: String,
    val bidPayload: String,
    val mediatorAttemptPayload: String,
    val bidId: String?,
    val isPrebid: Boolean,
    val orchestrationOutcome: OrchestrationOutcome?,
    val bidOutcomes: BidOutcomes,
    val cachedBidReuse: CachedBidReuseMark?,
)
