package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.common.service.TimeProviderService

// Top-level helpers that encode event records into a FlatEventWriter, such as
// live-session, metric, configuration and auction event writers.
internal fun FlatEventWriter.sdkLiveW(
  deviceUa: String?, deviceConnectionType: Int, hasDeviceConnectionType: Boolean,
  androidWebViewVersion: String?,
  geoUtcoffset: Int, hasGeoUtcoffset: Boolean,
  appUptimeMs: Long, hasAppUptimeMs: Boolean,
  appUptimeWallMs: Long, hasAppUptimeWallMs: Boolean,
  dnsFiltered: Boolean,
): Long {
  // Seven slots are reserved up front and filled by index. The count here, every patch index and
  // the count given to rec must agree, so adding a field means changing all three.
  val p = reserve(7)
  patch(p, 0, if (deviceUa == null) 0L else str(deviceUa))
  // 0L marks an absent field, so present numbers go through boxed. Writing the raw value would let
  // a connection type of 0 read the same as an absent one.
  patch(p, 1, if (!hasDeviceConnectionType) 0L else boxed(deviceConnectionType))
  patch(p, 2, if (androidWebViewVersion == null) 0L else str(androidWebViewVersion))
  patch(p, 3, if (!hasGeoUtcoffset) 0L else boxed(geoUtcoffset))
  patch(p, 4, if (!hasAppUptimeMs) 0L else boxed(appUptimeMs))
  patch(p, 5, if (!hasAppUptimeWallMs) 0L else boxed(appUptimeWallMs))
  // This field is not optional, so a plain 1 or 0 is written with no box.
  patch(p, 6, if (dnsFiltered) 1L else 0L)
  return rec(p, 7)
}

internal fun FlatEventWriter.metricGateW(name: String, rate: Double): Long {
  val p = reserve(2)
  // Known metric names are written as their index; others as a marked string.
  val idx = MetricNameCodes.known.indexOf(name)
  // The slot holds either a list index or a marked string. Reordering MetricNameCodes.known
  // changes which name each index written so far stands for.
  patch(p, 0, if (idx >= 0) idx.toLong() else strMarked(name))
  // The raw IEEE 754 bits of the double are stored, so the value has to be rebuilt with
  // Double.fromBits.
  patch(p, 1, rate.toRawBits())
  return rec(p, 2)
}

internal fun FlatEventWriter.configParsedW(
  configId: Int, view: ByteArray, rawJson: ByteArray,
  configPayload: String?, attemptPayloads: Long,
): Long {
  val p = reserve(5)
  // Masking zero-extends the Int, so -1 is written as 4294967295 rather than as a negative Long.
  patch(p, 0, configId.toLong() and 0xFFFFFFFFL)
  patch(p, 1, bytes(view))
  patch(p, 2, bytes(rawJson))
  patch(p, 3, if (configPayload == null) 0L else boxed(tok(configPayload)))
  patch(p, 4, attemptPayloads)
  return rec(p, 5)
}

internal fun FlatEventWriter.auParticipant(rank: Int, round: String?, lineItemId: String?): Long {
  val p = reserve(3); patch(p, 0, rank.toLong()); patch(p, 1, if (round == null) 0L else str(round))
  patch(p, 2, if (lineItemId != null) str(lineItemId) else 0L); return rec(p, 3)
}

internal fun FlatEventWriter.auNonBid(impId: String?, statusCode: Int): Long {
  val p = reserve(2); patch(p, 0, if (impId == null) 0L else str(impId)); patch(p, 1, statusCode.toLong())
  return rec(p, 2)
}

internal fun FlatEventWriter.auSeatNonBid(seat: String?, nonbids: Long): Long {
  val p = reserve(2); patch(p, 0, if (seat == null) 0L else str(seat)); patch(p, 1, nonbids)
  return rec(p, 2)
}

internal fun FlatEventWriter.kvW(key: String, value: String): Long {
  val p = reserve(2); patch(p, 0, str(key)); patch(p, 1, str(value)); return rec(p, 2)
}

internal fun FlatEventWriter.formatCountW(format: String, count: Int): Long {
  val p = reserve(2); patch(p, 0, str(format)); patch(p, 1, count.toLong()); return rec(p, 2)
}

internal fun FlatEventWriter.adaptiveW(w: Int, maxHeight: Int, hasMaxHeight: Boolean): Long {
  val p = reserve(2); patch(p, 0, w.toLong()); patch(p, 1, if (!hasMaxHeight) 0L else boxed(maxHeight)); return rec(p, 2)
}

internal fun FlatEventWriter.neftaW(nuid: String, sessionId: Int, adOpportunityId: Int, sessionStartTime: Long): Long {
  val p = reserve(4)
  patch(p, 0, str(nuid)); patch(p, 1, sessionId.toLong()); patch(p, 2, adOpportunityId.toLong()); patch(p, 3, sessionStartTime)
  return rec(p, 4)
}

internal fun FlatEventWriter.signalFragmentW(network: String, json: String): Long {
  val p = reserve(2); patch(p, 0, str(network)); patch(p, 1, str(json)); return rec(p, 2)
}

internal fun FlatEventWriter.gwfFillW(adUnitId: String, cpm: Double, precision: String): Long {
  val p = reserve(3); patch(p, 0, str(adUnitId)); patch(p, 1, cpm.toRawBits()); patch(p, 2, str(precision))
  return rec(p, 3)
}

internal fun FlatEventWriter.arbBidW(
  bidId: String, platform: String, platformName: String, extras: Long,
  kind: ArbKind, adUnitId: String?, networkName: String?,
  networkPlacement: String?, revenue: Double, hasRevenue: Boolean,
  auctionPayload: String?, bidPayload: String?, arbiterAuctionPayload: String?, arbiterBidPayload: String?,
  precision: String?, price: Double, hasPrice: Boolean, partnerName: String?,
  manualRevenueUsd: Double, hasManualRevenueUsd: Boolean,
  lastEcpm: Double, hasLastEcpm: Boolean, lastPrecision: String?,
  revenuePerImpressionUsd: Double, hasRevenuePerImpressionUsd: Boolean,
): Long {
  val p = reserve(20)
  patch(p, 0, str(bidId)); patch(p, 1, str(platform)); patch(p, 2, str(platformName)); patch(p, 3, extras)
  // The ordinal is written, so reordering or inserting ArbKind constants changes the value written
  // for existing kinds.
  patch(p, 4, kind.ordinal.toLong())
  patch(p, 5, if (adUnitId == null) 0L else str(adUnitId))
  patch(p, 6, if (networkName == null) 0L else str(networkName))
  patch(p, 7, if (networkPlacement == null) 0L else str(networkPlacement))
  // hasRevenue, not the value, decides presence, so a revenue of 0.0 is still recorded as boxed
  // raw bits.
  patch(p, 8, if (!hasRevenue) 0L else boxed(revenue.toRawBits()))
  patch(p, 9, if (auctionPayload == null) 0L else boxed(tok(auctionPayload)))
  patch(p, 10, if (bidPayload == null) 0L else boxed(tok(bidPayload)))
  patch(p, 11, if (arbiterAuctionPayload == null) 0L else boxed(tok(arbiterAuctionPayload)))
  patch(p, 12, if (arbiterBidPayload == null) 0L else boxed(tok(arbiterBidPayload)))
  patch(p, 13, if (precision == null) 0L else str(precision))
  patch(p, 14, if (!hasPrice) 0L else boxed(price.toRawBits()))
  patch(p, 15, if (partnerName == null) 0L else str(partnerName))
  patch(p, 16, if (!hasManualRevenueUsd) 0L else boxed(manualRevenueUsd.toRawBits()))
  patch(p, 17, if (!hasLastEcpm) 0L else boxed(lastEcpm.toRawBits()))
  patch(p, 18, if (lastPrecision == null) 0L else str(lastPrecision))
  patch(p, 19, if (!hasRevenuePerImpressionUsd) 0L else boxed(revenuePerImpressionUsd.toRawBits()))
  return rec(p, 20)
}

/**
 * These are passed as the first argument to begin to tag each record type. Changing one changes
 * the tag written for that event.
 */
private const val GR_AU_LOAD_REQUESTED: Int = 113
private const val GR_AU_WATERFALL_REVISION: Int = 114
private const val GR_AU_INIT_CONCLUDED: Int = 115
private const val GR_AU_ADAPTER_CREATED: Int = 116
private const val GR_AU_ADAPTER_CREATE_FAILED: Int = 117
private const val GR_AU_ADAPTER_LOAD_FINISHED: Int = 118
private const val GR_AU_QUALITY_VERDICT: Int = 119
private const val GR_AU_CANCELLED: Int = 120
private const val GR_AU_RECORD_LOAD_SUCCESS: Int = 121

internal fun FlatEventWriter.auLoadRequested(
  t: TimeProviderService,
  target: Int,
  auctionId: String,
  adUnitId: String,
  formatV2: String,
  budgetMs: Long,
  outcomesTarget: Int,
  auction: Long,
  auctionPayload: String,
  mediatorAttemptPayload: String,
  bids: Long,
) {
  // The slot count given to begin must equal the number of slot calls that follow, and the calls
  // must stay in this order.
  begin(GR_AU_LOAD_REQUESTED, 10, t)
  // This uses the same zero-extension as the other masked Ints, so -1 becomes 0xFFFFFFFF.
  slot(target.toLong() and 0xFFFFFFFFL)
  slot(str(auctionId))
  slot(str(adUnitId))
  slot(str(formatV2))
  slot(budgetMs)
  slot(outcomesTarget.toLong() and 0xFFFFFFFFL)
  slot(auction)
  slot(tok(auctionPayload))
  slot(tok(mediatorAttemptPayload))
  slot(bids)
}

internal fun FlatEventWriter.auWaterfallRevision(
  t: TimeProviderService,
  target: Int,
  auctionId: String,
  bidIndex: Int,
  currentRevision: String?,
) {
  begin(GR_AU_WATERFALL_REVISION, 4, t)
  slot(target.toLong() and 0xFFFFFFFFL)
  slot(str(auctionId))
  slot(bidIndex.toLong() and 0xFFFFFFFFL)
  slot(if (currentRevision == null) 0L else str(currentRevision))
}

internal fun FlatEventWriter.auInitConcluded(
  t: TimeProviderService,
  target: Int,
  auctionId: String,
  bidIndex: Int,
  waitedMs: Long,
  timedOut: Boolean,
  failed: Boolean,
) {
  begin(GR_AU_INIT_CONCLUDED, 6, t)
  slot(target.toLong() and 0xFFFFFFFFL)
  slot(str(auctionId))
  slot(bidIndex.toLong() and 0xFFFFFFFFL)
  slot(waitedMs)
  slot(if (timedOut) 1L else 0L)
  slot(if (failed) 1L else 0L)
}

internal fun FlatEventWriter.auAdapterCreated(
  t: TimeProviderService,
  target: Int,
  auctionId: String,
  bidIndex: Int,
) {
  begin(GR_AU_ADAPTER_CREATED, 3, t)
  slot(target.toLong() and 0xFFFFFFFFL)
  slot(str(auctionId))
  slot(bidIndex.toLong() and 0xFFFFFFFFL)
}

internal fun FlatEventWriter.auAdapterCreateFailed(
  t: TimeProviderService,
  target: Int,
  auctionId: String,
  bidIndex: Int,
  error: Long,
  cause: String?,
) {
  begin(GR_AU_ADAPTER_CREATE_FAILED, 5, t)
  slot(target.toLong() and 0xFFFFFFFFL)
  slot(str(auctionId))
  slot(bidIndex.toLong() and 0xFFFFFFFFL)
  slot(error)
  slot(if (cause == null) 0L else str(cause))
}

internal fun FlatEventWriter.auAdapterLoadFinished(
  t: TimeProviderService,
  target: Int,
  auctionId: String,
  bidIndex: Int,
  error: Long,
  cause: String?,
  networkRequestStarted: Boolean,
  qualityGatePresent: Boolean,
) {
  begin(GR_AU_ADAPTER_LOAD_FINISHED, 7, t)
  slot(target.toLong() and 0xFFFFFFFFL)
  slot(str(auctionId))
  slot(bidIndex.toLong() and 0xFFFFFFFFL)
  slot(error)
  slot(if (cause == null) 0L else str(cause))
  slot(if (networkRequestStarted) 1L else 0L)
  slot(if (qualityGatePresent) 1L else 0L)
}

internal fun FlatEventWriter.auQualityVerdict(
  t: TimeProviderService,
  target: Int,
  auctionId: String,
  bidIndex: Int,
  blockedReason: String?,
  expired: Boolean,
  hasExpired: Boolean,
) {
  begin(GR_AU_QUALITY_VERDICT, 5, t)
  slot(target.toLong() and 0xFFFFFFFFL)
  slot(str(auctionId))
  slot(bidIndex.toLong() and 0xFFFFFFFFL)
  slot(if (blockedReason == null) 0L else str(blockedReason))
  // This field has three states: 0L when unknown, otherwise boxed 1 for expired and boxed 0 for
  // not expired.
  slot(if (hasExpired) boxed(if (expired) 1L else 0L) else 0L)
}

internal fun FlatEventWriter.auCancelled(
  t: TimeProviderService,
  target: Int,
  auctionId: String,
  timedOut: Boolean,
  cause: String?,
) {
  begin(GR_AU_CANCELLED, 4, t)
  slot(target.toLong() and 0xFFFFFFFFL)
  slot(str(auctionId))
  slot(if (timedOut) 1L else 0L)
  slot(if (cause == null) 0L else str(cause))
}

internal fun FlatEventWriter.auRecordLoadSuccess(
  t: TimeProviderService,
  target: Int,
  bidder: String,
) {
  begin(GR_AU_RECORD_LOAD_SUCCESS, 2, t)
  slot(target.toLong() and 0xFFFFFFFFL)
  slot(str(bidder))
}
