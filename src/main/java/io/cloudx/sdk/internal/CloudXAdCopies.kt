package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat

/** The ad reported with a failure when no ad was loaded. */
internal data class UnloadedErrorCloudXAd(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val placement: String?,
    override val adUnitName: String? = null,
    override val networkPlacement: String? = null,
    override val revenue: Double = 0.0,
    override val networkName: String = "",
    override val creativeId: String? = null,
    override val revenuePrecision: String? = null,
    override val customData: String? = null,
) : CloudXAd

/** This ad as shown at [placement]. */
internal fun CloudXAd.withPlacement(placement: String?): CloudXAd =
    if (this.placement == placement) this else PlacedCloudXAd(this, placement)

private class PlacedCloudXAd(ad: CloudXAd, override val placement: String?) : CloudXAd by ad
