package io.cloudx.sdk.internal.ads.coordinator

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.FillOrigin
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/** A fill the coordinator holds for its ad unit until a load adopts it. */
internal sealed interface FillEntry {
    /**
     * A loaded ad, held from [loadedAtElapsedRealtime] for [ttlMs]; [source] tells who deposited it
     * ("preload", "preserved", "sdk_reload"); [bidDeadlineBinding] is true when [ttlMs] is what its
     * bid had left.
     */
    data class Loaded(
        val wrapper: TransferableFillWrapper,
        val auctionContext: TelemetryAuctionContext,
        val auctionPayload: String,
        val bidPayload: String,
        val auctionId: String,
        val loadedAtElapsedRealtime: Long,
        val ttlMs: Long,
        val refreshedAtElapsedRealtime: Long?,
        val source: String,
        val bidDeadlineBinding: Boolean,
        val winningBidderWireName: String?,
        val mediatorAttemptPayload: String,
        val origin: FillOrigin,
        val adType: AdType,
        val adOrigin: AdOrigin,
        val heldSince: BackgroundMark = AppBackgroundLatch.mark(),
    ) : FillEntry {
        fun isExpiredAt(elapsedRealtime: Long): Boolean = elapsedRealtime - loadedAtElapsedRealtime >= ttlMs
    }
}
