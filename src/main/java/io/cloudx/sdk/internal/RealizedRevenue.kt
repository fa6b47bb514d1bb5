package io.cloudx.sdk.internal

import android.os.Bundle
import io.cloudx.sdk.CloudXAd

/** The revenue a network reported with an impression ("revenue" in USD and its "precision"). */
internal data class RealizedRevenue(val revenueUsd: Double, val precision: String?)

/** The impression's realized revenue from its extras; null when the network gave none. */
internal fun toRealizedRevenue(extraInfo: Bundle?): RealizedRevenue? {
    if (extraInfo == null || !extraInfo.containsKey("revenue")) return null
    return RealizedRevenue(extraInfo.getDouble("revenue"), extraInfo.getString("precision"))
}

/** This ad with [realized] as its revenue; unchanged when there is none. */
internal fun CloudXAd.withRealizedRevenue(realized: RealizedRevenue?): CloudXAd =
    if (realized == null) this else RevenueCloudXAd(this, realized.revenueUsd, realized.precision ?: revenuePrecision)

private class RevenueCloudXAd(
    ad: CloudXAd,
    override val revenue: Double,
    override val revenuePrecision: String?,
) : CloudXAd by ad
