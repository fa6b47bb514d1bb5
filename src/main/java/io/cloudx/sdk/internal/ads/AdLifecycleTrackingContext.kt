package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/**
 * Telemetry comes from origin when present; otherwise it is built from this bid context, with
 * pipeline "cloudx" and the bid's network as primary bidder. isPrebid is true only for the two
 * Google networks.
 */
internal fun BidContext.toAdLifecycleTrackingContext() =
    AdLifecycleTrackingContext(
        telemetry = origin
            ?.toTelemetryAuctionContext(adType, orchestrationId)
            ?: TelemetryAuctionContext(
                auctionId = auctionId,
                adUnitId = adUnitId,
                orchestrationId = orchestrationId,
                adType = adType.name,
                adUnitCode = adUnitName,
                adPipeline = "cloudx",
                primaryBidder = bid.adNetwork.networkName,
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
