package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.common.service.TimeProviderService

// Each function writes one event record into a FlatEventWriter: it opens the record with
// begin(opcode, slotCount, t), then appends its slots in order, using the writer's str, tok,
// bytes and boxed helpers for payloads. Absent optional values are written as 0.

// =========================================================================
//  Data-plane event records.
// =========================================================================

/** Writes a TrackImpression record (opcode 93, 12 slots). */
@Suppress("LongParameterList")
fun FlatEventWriter.trackImpression(
    t: TimeProviderService,
    target: Int,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
    auction: Long,
    auctionPayload: String,
    bidPayload: String,
    creativeId: String?,
    realizedRevenueUsd: Double,
    hasRealizedRevenueUsd: Boolean,
    revenuePrecision: String?,
    mediatorAttemptPayload: String,
    postBidAttempted: Boolean,
    hasPostBidAttempted: Boolean,
    bidOutcomes: Long,
) {
    // The slot count covers target plus the eleven payload slots below. It must equal the number
    // of slot calls, so change both together when a field is added or removed.
    begin(93, 12, t)
    // Masking with 0xffffffffL zero-extends the Int, so a target of -1 is written as 4294967295
    // rather than a sign-extended -1L. Every 32-bit id slot in this file uses the same mask.
    slot(target.toLong() and 0xffffffffL)
    slot(str(headerId))
    // Presence depends on hasTrustedMs, not on the value. A trustedMs of 0 with the flag set is
    // still boxed, while an unset flag writes 0 whatever trustedMs holds.
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(auction)
    slot(tok(auctionPayload))
    slot(tok(bidPayload))
    slot(if (creativeId == null) 0L else str(creativeId))
    // toRawBits stores the IEEE 754 bit pattern, so 1.5 becomes 0x3FF8000000000000. A reader needs
    // Double.fromBits, not a numeric conversion.
    slot(if (hasRealizedRevenueUsd) boxed(realizedRevenueUsd.toRawBits()) else 0L)
    slot(if (revenuePrecision == null) 0L else str(revenuePrecision))
    slot(tok(mediatorAttemptPayload))
    // One slot carries three states: 0 when absent, boxed(0) for false and boxed(1) for true.
    slot(if (hasPostBidAttempted) boxed(if (postBidAttempted) 1L else 0L) else 0L)
    slot(bidOutcomes)
}

/** Writes a TrackClick record (opcode 94, 10 slots). */
@Suppress("LongParameterList")
fun FlatEventWriter.trackClick(
    t: TimeProviderService,
    target: Int,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
    auction: Long,
    auctionPayload: String,
    bidPayload: String,
    clickCount: Int,
    creativeId: String?,
    mediatorAttemptPayload: String,
    postBidAttempted: Boolean,
    hasPostBidAttempted: Boolean,
) {
    begin(94, 10, t)
    slot(target.toLong() and 0xffffffffL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(auction)
    slot(tok(auctionPayload))
    slot(tok(bidPayload))
    // Plain toLong sign-extends, unlike the masked id slots, so a clickCount of -1 is written as
    // -1L.
    slot(clickCount.toLong())
    slot(if (creativeId == null) 0L else str(creativeId))
    slot(tok(mediatorAttemptPayload))
    slot(if (hasPostBidAttempted) boxed(if (postBidAttempted) 1L else 0L) else 0L)
}

/** Writes a TrackReward record (opcode 95, 11 slots). */
@Suppress("LongParameterList")
fun FlatEventWriter.trackReward(
    t: TimeProviderService,
    target: Int,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
    auction: Long,
    auctionPayload: String,
    bidPayload: String,
    rewardAmount: Int,
    rewardLabel: String,
    creativeId: String?,
    mediatorAttemptPayload: String,
    postBidAttempted: Boolean,
    hasPostBidAttempted: Boolean,
) {
    begin(95, 11, t)
    slot(target.toLong() and 0xffffffffL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(auction)
    slot(tok(auctionPayload))
    slot(tok(bidPayload))
    // rewardAmount is sign-extended like clickCount, so -5 is written as -5L.
    slot(rewardAmount.toLong())
    slot(str(rewardLabel))
    slot(if (creativeId == null) 0L else str(creativeId))
    slot(tok(mediatorAttemptPayload))
    slot(if (hasPostBidAttempted) boxed(if (postBidAttempted) 1L else 0L) else 0L)
}

/** Writes a TrackError record (opcode 96, 5 slots): header_id, timestamp, message, details. */
fun FlatEventWriter.trackError(
    t: TimeProviderService,
    target: Int,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
    message: String,
    details: String?,
) {
    begin(96, 5, t)
    slot(target.toLong() and 0xffffffffL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(str(message))
    slot(if (details != null) str(details) else 0L)
}

/** Writes a TrackAdRevenue record (opcode 97, 8 slots) with the revenue as a byte blob. */
@Suppress("LongParameterList")
fun FlatEventWriter.trackAdRevenue(
    t: TimeProviderService,
    target: Int,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
    adRevenue: ByteArray,
    auctionPayload: String?,
    attemptAuctionId: String?,
    attemptOrchestrationId: String?,
    token: String?,
) {
    begin(97, 8, t)
    slot(target.toLong() and 0xffffffffL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(bytes(adRevenue))
    // Here the optional token is boxed, while the required tok slots in the impression, click and
    // reward records are written unboxed.
    slot(if (auctionPayload == null) 0L else boxed(tok(auctionPayload)))
    slot(if (attemptAuctionId == null) 0L else str(attemptAuctionId))
    slot(if (attemptOrchestrationId == null) 0L else str(attemptOrchestrationId))
    slot(if (token != null) boxed(tok(token)) else 0L)
}

/**
 * Writes a TrackAdRevenue record (opcode 97, 8 slots): the same record as the ByteArray
 * overload, with the revenue written as a string slot.
 */
@Suppress("LongParameterList")
fun FlatEventWriter.trackAdRevenue(
    t: TimeProviderService,
    target: Int,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
    adRevenue: String,
    auctionPayload: String?,
    attemptAuctionId: String?,
    attemptOrchestrationId: String?,
    token: String?,
) {
    begin(97, 8, t)
    slot(target.toLong() and 0xffffffffL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    // This overload differs from the ByteArray one only in this slot, which uses str instead of
    // bytes. Both share the opcode and all other slot positions.
    slot(str(adRevenue))
    slot(if (auctionPayload == null) 0L else boxed(tok(auctionPayload)))
    slot(if (attemptAuctionId == null) 0L else str(attemptAuctionId))
    slot(if (attemptOrchestrationId == null) 0L else str(attemptOrchestrationId))
    slot(if (token != null) boxed(tok(token)) else 0L)
}

/** Writes a TrackIntegration record (opcode 98, 6 slots): header_id, timestamp, source, event, payload. */
fun FlatEventWriter.trackIntegration(
    t: TimeProviderService,
    target: Int,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
    source: String,
    event: String,
    payloadJson: String,
) {
    begin(98, 6, t)
    slot(target.toLong() and 0xffffffffL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(str(source))
    slot(str(event))
    slot(str(payloadJson))
}

/** Writes a ClearBidDedup record (opcode 99, 2 slots): auction_id. */
fun FlatEventWriter.clearDedup(
    t: TimeProviderService,
    target: Int,
    auctionId: String,
) {
    begin(99, 2, t)
    slot(target.toLong() and 0xffffffffL)
    slot(str(auctionId))
}

/** Writes a PendingLoaded record (opcode 100, 2 slots): items. */
fun FlatEventWriter.pendingLoaded(
    t: TimeProviderService,
    target: Int,
    items: Long,
) {
    begin(100, 2, t)
    slot(target.toLong() and 0xffffffffL)
    slot(items)
}

// ---- Post result records ---------------------------------------------------

/** Writes an EventPostResult record (opcode 101, 4 slots): post_id, ok, error_code. */
fun FlatEventWriter.eventPostResult(
    t: TimeProviderService,
    target: Int,
    postId: Int,
    ok: Boolean,
    errorCode: Int,
) {
    begin(101, 4, t)
    slot(target.toLong() and 0xffffffffL)
    slot(postId.toLong() and 0xffffffffL)
    slot(if (ok) 1L else 0L)
    // errorCode is sign-extended, so a negative code keeps its sign. ok is always written as
    // exactly 1 or 0.
    slot(errorCode.toLong())
}

// ---- Metrics records -------------------------------------------------------

/** Writes a MetricsTrackerRegister record (opcode 102, 4 slots): config_payload, endpoint, config. */
fun FlatEventWriter.metricsTrackerRegister(
    t: TimeProviderService,
    target: Int,
    configPayload: String,
    endpoint: String?,
    config: Long,
) {
    begin(102, 4, t)
    slot(target.toLong() and 0xffffffffL)
    slot(tok(configPayload))
    slot(if (endpoint == null) 0L else str(endpoint))
    slot(config)
}

/** Writes a MetricsTrackerPayload record (opcode 103, 2 slots): config_payload. */
fun FlatEventWriter.metricsTrackerPayload(
    t: TimeProviderService,
    target: Int,
    configPayload: String,
) {
    begin(103, 2, t)
    slot(target.toLong() and 0xffffffffL)
    slot(tok(configPayload))
}

/** Writes a MetricsTrackerEndpoint record (opcode 104, 2 slots): endpoint. */
fun FlatEventWriter.metricsTrackerEndpoint(
    t: TimeProviderService,
    target: Int,
    endpoint: String?,
) {
    begin(104, 2, t)
    slot(target.toLong() and 0xffffffffL)
    slot(if (endpoint == null) 0L else str(endpoint))
}

/** Writes a MetricsTrackerConfig record (opcode 105, 2 slots): config. */
fun FlatEventWriter.metricsTrackerConfig(
    t: TimeProviderService,
    target: Int,
    config: Long,
) {
    begin(105, 2, t)
    slot(target.toLong() and 0xffffffffL)
    slot(config)
}

/** Writes a TrackMetric record (opcode 106, 9 slots): name, timestamp, header_id, timestamp, origin, fields_json, roll_global, roll_metric. */
@Suppress("LongParameterList")
fun FlatEventWriter.trackMetric(
    t: TimeProviderService,
    target: Int,
    name: String,
    timestampMs: Long,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
    originToken: String?,
    fieldsJson: String,
    rollGlobal: Double,
    rollMetric: Double,
) {
    begin(106, 9, t)
    slot(target.toLong() and 0xffffffffL)
    slot(str(name))
    // timestampMs is written raw and unconditionally. The optional trustedMs comes two slots later
    // with its own presence flag.
    slot(timestampMs)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(if (originToken != null) boxed(tok(originToken)) else 0L)
    slot(str(fieldsJson))
    // These doubles have no presence flag and are not boxed. 0.0 writes 0L, while -0.0 writes
    // 0x8000000000000000.
    slot(rollGlobal.toRawBits())
    slot(rollMetric.toRawBits())
}

/** Writes a MetricsFlush record (opcode 107, 1 slot). */
fun FlatEventWriter.metricsFlush(
    t: TimeProviderService,
    target: Int,
) {
    begin(107, 1, t)
    slot(target.toLong() and 0xffffffffL)
}

/** Writes a MetricsStop record (opcode 108, 1 slot). */
fun FlatEventWriter.metricsStop(
    t: TimeProviderService,
    target: Int,
) {
    begin(108, 1, t)
    slot(target.toLong() and 0xffffffffL)
}

// ---- Collector records -----------------------------------------------------

/** Writes a CollectorAttach record (opcode 109, 2 slots): tracker. */
fun FlatEventWriter.collectorAttach(
    t: TimeProviderService,
    target: Int,
    tracker: Int,
) {
    begin(109, 2, t)
    slot(target.toLong() and 0xffffffffL)
    slot(tracker.toLong() and 0xffffffffL)
}

/** Writes a CollectorDetach record (opcode 110, 1 slot). */
fun FlatEventWriter.collectorDetach(
    t: TimeProviderService,
    target: Int,
) {
    begin(110, 1, t)
    slot(target.toLong() and 0xffffffffL)
}

/** Writes a CollectorRegister record (opcode 111, 2 slots): capacity. */
fun FlatEventWriter.collectorRegister(
    t: TimeProviderService,
    target: Int,
    capacity: Int,
) {
    begin(111, 2, t)
    slot(target.toLong() and 0xffffffffL)
    // Capacity is masked as unsigned 32-bit, so a negative Int arrives as a large positive value,
    // with -1 written as 4294967295.
    slot(capacity.toLong() and 0xffffffffL)
}

// ---- AdUnit records --------------------------------------------------------

/** Writes an AuParseBidResponse record (opcode 112, 2 slots) with the body as a byte blob. */
fun FlatEventWriter.auParseBidResponse(
    t: TimeProviderService,
    target: Int,
    body: ByteArray,
) {
    begin(112, 2, t)
    slot(target.toLong() and 0xffffffffL)
    slot(bytes(body))
}

/** Writes an AuParseBidResponse record (opcode 112, 2 slots) with the body as a string. */
fun FlatEventWriter.auParseBidResponse(
    t: TimeProviderService,
    target: Int,
    body: String,
) {
    begin(112, 2, t)
    slot(target.toLong() and 0xffffffffL)
    slot(str(body))
}

// =========================================================================
//  Post body request.
// =========================================================================

/** Writes a PostBodyRequest record (opcode 144, 5 slots): post_id, stable_id, stable, live. */
fun FlatEventWriter.postBodyRequest(
    t: TimeProviderService,
    target: Int,
    postId: Int,
    stableId: Int,
    stable: Long,
    live: Long,
) {
    begin(144, 5, t)
    slot(target.toLong() and 0xffffffffL)
    // postId and stableId are zero-extended like target. stable and live are already Long and pass
    // through unchanged.
    slot(postId.toLong() and 0xffffffffL)
    slot(stableId.toLong() and 0xffffffffL)
    slot(stable)
    slot(live)
}
