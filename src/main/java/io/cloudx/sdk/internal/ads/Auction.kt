package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuseMark
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.isPostBidEnabledFor
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.telemetry.TelemetryBidOutcome

/**
 * A settled auction: its ranked [bids] (best first) and what telemetry carries of it. Timeouts the
 * auction supplies override the loader's.
 */
internal data class Auction(
    val auctionId: String,
    val bids: List<Bid>,
    val auctionPayload: String = "",
    val arbiterAuctionPayload: String? = null,
    val configPayload: String? = null,
    val adUnitId: String? = null,
    val adUnitName: String? = null,
    val bidReceivedAtElapsedRealtime: Long? = null,
    val adapterLoadTimeoutMillis: Long? = null,
    val adLoadFallbackTimeoutMillis: Long? = null,
    val origin: FillOrigin? = null,
    val postBidEnabled: Boolean? = null,
    val orchestrationId: String? = null,
    val mediatorAttemptPayload: String = "",
    val orchestrationOutcome: OrchestrationOutcome? = null,
    val bidOutcomes: BidOutcomes = BidOutcomes(),
    val cachedBidReuse: CachedBidReuseMark? = null,
    /** The banner's adaptive size request, when a banner load made one. */
    val adaptiveRequest: Any? = null,
)

/** What became of each bid of an auction, filled in once its winner is known. */
internal class BidOutcomes {
    @Volatile
    var outcomes: List<TelemetryBidOutcome> = emptyList()
        private set

    @Volatile
    var auctionId: String? = null
        private set

    @Volatile
    var auctionPayload: String = ""
        private set

    fun setBidOutcomes(auctionId: String, auctionPayload: String, bidOutcomes: List<TelemetryBidOutcome>) {
        this.auctionId = auctionId
        this.auctionPayload = auctionPayload
        outcomes = bidOutcomes
    }
}

/** One auction's end, published on [CXAdLoader.auctionResults]. */
internal data class AuctionResult(
    val adType: AdType,
    val auctionId: String,
    val adUnitId: String,
    val filled: Boolean,
    val auctionPayload: String,
    val postBid: Boolean,
    val orchestrationId: String?,
    val configPayload: String?,
)

/** How the wait for a network's adapter init ended: after [waitedMs], and whether it [failed]. */
internal data class AdapterInitOutcome(val waitedMs: Long, val failed: Boolean)

/** The ad unit's settings as the current config has them when a load starts. */
internal data class AuctionLoadSnapshot(
    val configPayload: String?,
    val adapterLoadTimeoutMillis: Long?,
    val adLoadFallbackTimeoutMillis: Long?,
    val bidResponseTimeoutMillis: Int?,
    val postBidEnabled: Boolean?,
    val auctionEndpointUrl: String,
    /** The external mediators the config names, for a load plan's mediator step. */
    val mediators: List<String> = emptyList(),
) {
    /** The origin of a fill of this load. */
    fun origin(adUnitId: String, auctionId: String, adUnitName: String?): FillOrigin =
        FillOrigin(null, configPayload, 0, adUnitId, adUnitName, auctionId)

    companion object {
        fun from(configStore: ConfigStore, adUnitId: String, adType: AdType): AuctionLoadSnapshot {
            val config = configStore.current.config
            val unit = config.adUnits[adUnitId]
            return AuctionLoadSnapshot(
                configPayload = config.configPayload,
                adapterLoadTimeoutMillis = unit?.adapterLoadTimeoutMillis,
                adLoadFallbackTimeoutMillis = unit?.adLoadFallbackTimeoutMillis,
                bidResponseTimeoutMillis = unit?.bidResponseTimeoutMillis,
                postBidEnabled = unit?.let(config::isPostBidEnabledFor),
                auctionEndpointUrl = config.auctionEndpointUrl,
                mediators = config.mediators,
            )
        }
    }
}
