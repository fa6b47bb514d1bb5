/*
 * Builds the CloudXAd values the publisher receives. These are a placeholder for failures with no
 * loaded ad, a per-show copy with its own placement and custom data, and the ad made from a
 * winning bid. The copy delegates every other property to the ad it wraps.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.bid.BidContext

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

/** This ad as shown at [placement], with the show's [customData]. */
internal fun CloudXAd.withPlacement(placement: String?, customData: String? = this.customData): CloudXAd =
    if (this.placement == placement && this.customData == customData) this else PlacedCloudXAd(this, placement, customData)

/**
 * withPlacement returns the same instance when both values already match and wraps only on a
 * change; wrapping an already placed ad delegates through both layers, with the outer values
 * winning.
 */
private class PlacedCloudXAd(
    ad: CloudXAd,
    override val placement: String?,
    override val customData: String?,
) : CloudXAd by ad

/** The ad the publisher is told of for this bid. */
internal fun BidContext.toCloudXAd(adFormat: CloudXAdFormat, placement: String? = null, customData: String? = null): CloudXAd = BidAd(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    adUnitName = adUnitName,
    networkPlacement = bid.networkPlacement,
    revenue = bid.revenue,
    networkName = bid.adNetwork.networkName,
    creativeId = bid.creativeId,
    revenuePrecision = "exact",
    customData = customData,
)

/**
 * Backs toCloudXAd, which always marks revenue precision "exact" and takes networkName from the
 * bid's network, e.g. "unityads" for UnityAds; placement and customData stay null unless the
 * caller passes them.
 */
private data class BidAd(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val placement: String?,
    override val adUnitName: String?,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val networkName: String,
    override val creativeId: String?,
    override val revenuePrecision: String?,
    override val customData: String?,
) : CloudXAd
