package io.cloudx.sdk.internal.ads.cachedbid

import io.cloudx.sdk.internal.ads.Auction
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryBidOutcome

/** A claimed saved bid, rebuilt as a one-bid [auction] for the loader. */
internal class CachedBidReplay(
    val auction: Auction,
    val bidOutcomes: List<TelemetryBidOutcome>,
    val bidAgeMs: Long,
    val metricAuction: TelemetryAuctionContext,
    val takenAtElapsedMs: Long,
    val expiresAtElapsedMs: Long,
    /** The record saved again, under this process, if the replayed ad is not shown. */
    val resave: CachedBidRecord,
)

/** Marks an auction as a replay of a bid saved [savedAgeMs] ago. */
internal data class CachedBidReuseMark(val savedAgeMs: Long)
