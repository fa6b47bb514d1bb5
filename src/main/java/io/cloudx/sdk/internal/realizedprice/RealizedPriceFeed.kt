package io.cloudx.sdk.internal.realizedprice

import android.os.Bundle
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import java.util.concurrent.ConcurrentHashMap

/**
 * The prices impressions were actually paid at, by auction, as the networks report them in an
 * impression's extras (`revenue`).
 */
internal class RealizedPriceFeed {
    private val prices = ConcurrentHashMap<String, Double>()

    fun onImpression(auction: TelemetryAuctionContext, extraInfo: Bundle?) {
        val auctionId = auction.auctionId ?: return
        val revenue = extraInfo?.takeIf { it.containsKey("revenue") }?.getDouble("revenue") ?: return
        prices[auctionId] = revenue
    }

    fun realizedPrice(auctionId: String): Double? = prices[auctionId]
}
