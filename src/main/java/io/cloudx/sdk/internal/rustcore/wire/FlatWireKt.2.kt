@file:JvmName("FlatWireKt")

package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.common.service.TimeProviderService

// Optional values are written as boxed slots; a slot of 0 marks an absent value.

fun FlatEventWriter.eventTrackerRegister(
    t: TimeProviderService,
    target: Int,
    configPayload: String,
    endpoints: Long,
    oncePerAuction: Long,
    maxRetries: Int,
    retryBaseDelayMs: Long,
    maxPendingBytes: Long,
) {
    // The second argument to begin always equals the number of slot calls that follow, so adding
    // or removing a slot means changing it too. Each function passes its own first argument, from
    // 80 to 92.
    begin(80, 7, t)
    // The mask zero-extends the Int, so a negative target keeps its 32-bit pattern: -1 is written
    // as 4294967295, not as -1L.
    slot(target.toLong() and 0xFFFFFFFFL)
    // Slots carry no names, so the order of these calls is the event's field layout.
    slot(tok(configPayload))
    slot(endpoints)
    slot(oncePerAuction)
    slot(maxRetries.toLong())
    slot(retryBaseDelayMs)
    slot(maxPendingBytes)
}

fun FlatEventWriter.eventTrackerPayload(t: TimeProviderService, target: Int, configPayload: String) {
    begin(81, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(tok(configPayload))
}

fun FlatEventWriter.eventTrackerEndpoints(t: TimeProviderService, target: Int, endpoints: Long) {
    begin(82, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(endpoints)
}

fun FlatEventWriter.eventTrackerEventsConfig(
    t: TimeProviderService,
    target: Int,
    oncePerAuction: Long,
    maxRetries: Int,
    retryBaseDelayMs: Long,
    maxPendingBytes: Long,
) {
    begin(83, 5, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(oncePerAuction)
    slot(maxRetries.toLong())
    slot(retryBaseDelayMs)
    slot(maxPendingBytes)
}

fun FlatEventWriter.trustedClockSync(t: TimeProviderService, serverMs: Long, elapsedAtSyncMs: Long) {
    begin(84, 2, t)
    slot(serverMs)
    slot(elapsedAtSyncMs)
}

fun FlatEventWriter.trackInit(
    t: TimeProviderService,
    target: Int,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
) {
    begin(85, 3, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(headerId))
    // A present timestamp is passed through boxed so that a real value of 0 is not read as the
    // absent marker.
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
}

fun FlatEventWriter.trackBidReq(
    t: TimeProviderService,
    target: Int,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
    auction: Long,
    auctionPayload: String,
    mediatorAttemptPayload: String,
) {
    begin(86, 6, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(auction)
    slot(tok(auctionPayload))
    slot(tok(mediatorAttemptPayload))
}

fun FlatEventWriter.trackLoadSuccess(
    t: TimeProviderService,
    target: Int,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
    auction: Long,
    auctionPayload: String,
    bidPayload: String,
    mediatorAttemptPayload: String,
) {
    begin(87, 7, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(auction)
    slot(tok(auctionPayload))
    slot(tok(bidPayload))
    slot(tok(mediatorAttemptPayload))
}

fun FlatEventWriter.trackLoss(
    t: TimeProviderService,
    target: Int,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
    auction: Long,
    auctionPayload: String,
    bidPayload: String,
    loss: TelemetryLoss,
    errorCode: Int,
    hasErrorCode: Boolean,
    errorMessage: String?,
    mediatorAttemptPayload: String,
) {
    begin(88, 10, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(auction)
    slot(tok(auctionPayload))
    slot(tok(bidPayload))
    // The enum ordinal is what gets written, so reordering or inserting TelemetryLoss entries
    // changes the value written for existing ones.
    slot(loss.ordinal.toLong())
    // The error code is boxed for the same reason as the timestamp, so an error code of 0 stays
    // distinct from absent.
    slot(if (hasErrorCode) boxed(errorCode.toLong()) else 0L)
    slot(errorMessage?.let { str(it) } ?: 0L)
    slot(tok(mediatorAttemptPayload))
}

fun FlatEventWriter.trackOrchestrationStart(
    t: TimeProviderService,
    target: Int,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
    orchestrationId: String,
    adUnitId: String,
    adUnitType: String,
    adUnitName: String?,
    configPayload: String?,
) {
    begin(89, 8, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(str(orchestrationId))
    slot(str(adUnitId))
    slot(str(adUnitType))
    slot(adUnitName?.let { str(it) } ?: 0L)
    // Unlike the optional strings, which are passed straight from str, the optional token is
    // wrapped in boxed before it is written.
    slot(configPayload?.let { boxed(tok(it)) } ?: 0L)
}

fun FlatEventWriter.trackMediatorAttempt(
    t: TimeProviderService,
    target: Int,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
    auction: Long,
    auctionPayload: String,
    bidPayload: String,
    durationMs: Long,
    priceUsd: Double,
    hasPriceUsd: Boolean,
    revenuePrecision: String?,
    floorUsd: Double,
    hasFloorUsd: Boolean,
    errorCode: Int,
    hasErrorCode: Boolean,
    errorMessage: String?,
    mediatorAttemptPayload: String,
    loadGroupIndex: Int,
    hasLoadGroupIndex: Boolean,
    loadGroupEntryIndex: Int,
    hasLoadGroupEntryIndex: Boolean,
    loadGroupSize: Int,
    hasLoadGroupSize: Boolean,
    isPostBid: Boolean,
    hasIsPostBid: Boolean,
) {
    begin(90, 17, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(auction)
    slot(tok(auctionPayload))
    slot(tok(bidPayload))
    slot(durationMs)
    // The price is written as its raw IEEE 754 bits, then boxed. For example, 1.0 goes out as
    // 0x3FF0000000000000, and NaN payload bits are kept.
    slot(if (hasPriceUsd) boxed(priceUsd.toRawBits()) else 0L)
    slot(revenuePrecision?.let { str(it) } ?: 0L)
    slot(if (hasFloorUsd) boxed(floorUsd.toRawBits()) else 0L)
    slot(if (hasErrorCode) boxed(errorCode.toLong()) else 0L)
    slot(errorMessage?.let { str(it) } ?: 0L)
    slot(tok(mediatorAttemptPayload))
    slot(if (hasLoadGroupIndex) boxed(loadGroupIndex.toLong()) else 0L)
    slot(if (hasLoadGroupEntryIndex) boxed(loadGroupEntryIndex.toLong()) else 0L)
    slot(if (hasLoadGroupSize) boxed(loadGroupSize.toLong()) else 0L)
    // This slot has three states. Absent is 0, and a present true or false is boxed as 1 or 0, so
    // a present false stays distinct from absent.
    slot(if (!hasIsPostBid) 0L else boxed(if (isPostBid) 1L else 0L))
}

fun FlatEventWriter.trackOrchestratorSelection(
    t: TimeProviderService,
    target: Int,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
    auction: Long,
    auctionPayload: String,
    bidPayload: String,
    durationMs: Long,
    mediatorAttemptPayload: String,
    summary: Long,
    postBidAttempted: Boolean,
    hasPostBidAttempted: Boolean,
    priceUsd: Double,
    hasPriceUsd: Boolean,
) {
    begin(91, 11, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(auction)
    slot(tok(auctionPayload))
    slot(tok(bidPayload))
    slot(durationMs)
    slot(tok(mediatorAttemptPayload))
    slot(summary)
    slot(if (!hasPostBidAttempted) 0L else boxed(if (postBidAttempted) 1L else 0L))
    slot(if (hasPriceUsd) boxed(priceUsd.toRawBits()) else 0L)
}

fun FlatEventWriter.trackOrchestratorSelectionFailure(
    t: TimeProviderService,
    target: Int,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
    orchestrationId: String,
    adUnitId: String,
    adUnitType: String,
    adUnitName: String?,
    errorCode: Int,
    errorMessage: String,
    durationMs: Long,
    configPayload: String?,
    summary: Long,
    postBidAttempted: Boolean,
    hasPostBidAttempted: Boolean,
) {
    begin(92, 13, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(str(orchestrationId))
    slot(str(adUnitId))
    slot(str(adUnitType))
    slot(adUnitName?.let { str(it) } ?: 0L)
    // In this event the error code and message are required, so they are written directly with no
    // boxing.
    slot(errorCode.toLong())
    slot(str(errorMessage))
    slot(durationMs)
    slot(configPayload?.let { boxed(tok(it)) } ?: 0L)
    slot(summary)
    slot(if (!hasPostBidAttempted) 0L else boxed(if (postBidAttempted) 1L else 0L))
}
