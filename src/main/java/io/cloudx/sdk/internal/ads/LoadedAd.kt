package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.Deferred

/** A loaded ad: its wrapper, the ad as reported, and what telemetry knows of its auction. */
internal data class LoadedAd<T : AdWrapper>(
    val wrapper: T,
    val ad: CloudXAd,
    val telemetry: AdLoadTelemetry? = null,
    val origin: AdOrigin = AdOrigin.CLOUDX_AUCTION,
    val orchestrationId: String? = null,
    val winningBidderWireName: String? = null,
)

/** The auction a loaded ad won, and since when it is held, for its later telemetry. */
internal data class AdLoadTelemetry(
    val auction: TelemetryAuctionContext,
    val auctionPayload: String,
    val bidPayload: String,
    val mediatorAttemptPayload: String,
    val heldSince: BackgroundMark,
    val origin: FillOrigin,
)

/**
 * Which config and load-plan step a fill came from: the mediator and config payload, the plan
 * step (0 for the CloudX auction), the ad unit, the auction and, once known, the winning network.
 */
internal data class FillOrigin(
    val mediator: String?,
    val configPayload: String?,
    val planStep: Int,
    val adUnitId: String,
    val adUnitName: String?,
    val auctionId: String,
    val winningNetwork: String? = null,
) {
    fun withWinner(winner: AdNetwork): FillOrigin = copy(winningNetwork = winner.networkName)

    fun toTelemetryAuctionContext(adType: AdType, orchestrationId: String?): TelemetryAuctionContext =
        TelemetryAuctionContext(
            adUnitId = adUnitId,
            adType = adType.code,
            orchestrationId = orchestrationId.orEmpty(),
            auctionId = auctionId,
            adUnitName = adUnitName,
            mediator = mediator,
            winningNetwork = winningNetwork,
            configPayload = configPayload,
        )
}

/** A load's result: waited for ([Blocking]), or a fill handed out while its adapter still loads. */
internal sealed interface OptimisticOutcome<T : AdWrapper> {
    data class Blocking<T : AdWrapper>(val result: CXResult<LoadedAd<T>>) : OptimisticOutcome<T>
    data class Optimistic<T : AdWrapper>(
        val loadedAd: LoadedAd<out T>,
        val pending: Deferred<CXResult<CloudXAd>>,
    ) : OptimisticOutcome<T>
}
