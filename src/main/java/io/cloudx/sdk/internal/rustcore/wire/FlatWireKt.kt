@file:JvmName("FlatWireKt")

package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.common.service.TimeProviderService

// Each function is an extension on FlatEventWriter that begins one wire event and writes its
// slots, covering auction, coordinator, and full-screen ad events. Int ids are written as
// unsigned 32-bit values.
fun FlatEventWriter.auRecordFailure(
    t: TimeProviderService,
    target: Int,
    bidder: String,
    stage: AuStage,
    errorCode: Int,
    latencyMs: Long,
    timeoutMs: Long,
    hasTimeoutMs: Boolean,
    format: String,
) {
    // The count passed to begin (7) equals the number of slot calls that follow, in this order.
    // Ids are masked to unsigned 32 bits, so a target of -1 is written as 4294967295. The stage is
    // written as its ordinal, so reordering AuStage constants changes the value written.
    // hasTimeoutMs, not timeoutMs, decides between writing 0L and boxed(timeoutMs).
    begin(122, 7, t); slot(target.toLong() and 0xffffffffL); slot(str(bidder)); slot(stage.ordinal.toLong()); slot(errorCode.toLong()); slot(latencyMs); slot(if (hasTimeoutMs) boxed(timeoutMs) else 0L); slot(str(format))
}

fun FlatEventWriter.auOutcomesQuery(t: TimeProviderService, target: Int) {
    begin(123, 1, t); slot(target.toLong() and 0xffffffffL)
}

fun FlatEventWriter.latchChanged(t: TimeProviderService, latch: Long) {
    begin(1, 1, t); slot(latch)
}

fun FlatEventWriter.appLifecycle(t: TimeProviderService, started: Boolean) {
    begin(2, 1, t); slot(if (started) 1L else 0L)
}

fun FlatEventWriter.timerFired(t: TimeProviderService, target: Int, timerId: Int) {
    // Both ids are masked, so a negative timerId such as -2 is written as 4294967294.
    begin(3, 2, t); slot(target.toLong() and 0xffffffffL); slot(timerId.toLong() and 0xffffffffL)
}

fun FlatEventWriter.debugPanic(t: TimeProviderService) {
    // This event carries no slots, so the count is 0 and nothing follows begin.
    begin(4, 0, t)
}

fun FlatEventWriter.coordRegister(t: TimeProviderService, target: Int, adUnitId: String) {
    begin(16, 2, t); slot(target.toLong() and 0xffffffffL); slot(str(adUnitId))
}

fun FlatEventWriter.coordTryBeginLoad(t: TimeProviderService, target: Int, maxConcurrent: Int) {
    begin(17, 2, t); slot(target.toLong() and 0xffffffffL); slot(maxConcurrent.toLong())
}

fun FlatEventWriter.coordBeginLoad(t: TimeProviderService, target: Int) {
    begin(18, 1, t); slot(target.toLong() and 0xffffffffL)
}

fun FlatEventWriter.coordFinishLoad(t: TimeProviderService, target: Int, tokenId: Int) {
    begin(19, 2, t); slot(target.toLong() and 0xffffffffL); slot(tokenId.toLong() and 0xffffffffL)
}

fun FlatEventWriter.coordDeposit(t: TimeProviderService, target: Int, fill: Long, cacheEnabled: Boolean, wrapperDestroyed: Boolean, wrapperTransferable: Boolean) {
    // Booleans are written as 1L or 0L. fill is written as the raw Long, without masking.
    begin(20, 5, t); slot(target.toLong() and 0xffffffffL); slot(fill); slot(if (cacheEnabled) 1L else 0L); slot(if (wrapperDestroyed) 1L else 0L); slot(if (wrapperTransferable) 1L else 0L)
}

fun FlatEventWriter.coordAdopt(t: TimeProviderService, target: Int, adType: AdType) {
    // adType is written as its ordinal, so the order of AdType constants determines the value
    // written.
    begin(21, 2, t); slot(target.toLong() and 0xffffffffL); slot(adType.ordinal.toLong())
}

fun FlatEventWriter.coordFlush(t: TimeProviderService, target: Int, reason: DestroyReason) {
    // reason is written as its ordinal, so inserting or reordering DestroyReason constants shifts
    // the values written.
    begin(22, 2, t); slot(target.toLong() and 0xffffffffL); slot(reason.ordinal.toLong())
}

fun FlatEventWriter.coordImpression(t: TimeProviderService, target: Int, networkName: String, preload: Long, hasLoader: Boolean) {
    begin(23, 4, t); slot(target.toLong() and 0xffffffffL); slot(str(networkName)); slot(preload); slot(if (hasLoader) 1L else 0L)
}

fun FlatEventWriter.coordPreloadOutcome(t: TimeProviderService, target: Int, runId: Int, result: PreloadResult, fill: Long, cacheEnabled: Boolean, wrapperDestroyed: Boolean, wrapperTransferable: Boolean) {
    begin(24, 7, t); slot(target.toLong() and 0xffffffffL); slot(runId.toLong() and 0xffffffffL); slot(result.ordinal.toLong()); slot(fill); slot(if (cacheEnabled) 1L else 0L); slot(if (wrapperDestroyed) 1L else 0L); slot(if (wrapperTransferable) 1L else 0L)
}

fun FlatEventWriter.coordPublisherLoadSuccess(t: TimeProviderService, target: Int) {
    begin(25, 1, t); slot(target.toLong() and 0xffffffffL)
}

fun FlatEventWriter.coordDebitPreloadCommit(t: TimeProviderService, target: Int, fillId: Int, isPreload: Boolean) {
    begin(26, 3, t); slot(target.toLong() and 0xffffffffL); slot(fillId.toLong() and 0xffffffffL); slot(if (isPreload) 1L else 0L)
}

fun FlatEventWriter.coordQuery(t: TimeProviderService, target: Int) {
    begin(27, 1, t); slot(target.toLong() and 0xffffffffL)
}

fun FlatEventWriter.coordExpire(t: TimeProviderService, target: Int, fillId: Int) {
    begin(32, 2, t); slot(target.toLong() and 0xffffffffL); slot(fillId.toLong() and 0xffffffffL)
}

fun FlatEventWriter.coordInFlightOutcome(t: TimeProviderService, target: Int, fillId: Int, outcome: InFlightOutcome) {
    // outcome is written as its ordinal, so the order of InFlightOutcome constants determines the
    // value written.
    begin(33, 3, t); slot(target.toLong() and 0xffffffffL); slot(fillId.toLong() and 0xffffffffL); slot(outcome.ordinal.toLong())
}

fun FlatEventWriter.fsRegister(t: TimeProviderService, target: Int, adUnitId: String, adType: AdType?, coordinator: Int, outcomesTarget: Int) {
    // A null adType is written as 0L. A non-null one is written as boxed(ordinal). coordinator and
    // outcomesTarget are masked to unsigned 32 bits like target.
    begin(48, 5, t); slot(target.toLong() and 0xffffffffL); slot(str(adUnitId)); slot(if (adType == null) 0L else boxed(adType.ordinal.toLong())); slot(coordinator.toLong() and 0xffffffffL); slot(outcomesTarget.toLong() and 0xffffffffL)
}

fun FlatEventWriter.fsLoad(t: TimeProviderService, target: Int, facts: Long) {
    begin(49, 2, t); slot(target.toLong() and 0xffffffffL); slot(facts)
}

fun FlatEventWriter.fsLoadCompleted(t: TimeProviderService, target: Int, loadId: Int, ok: Boolean, expired: Boolean, telemetry: Long, bidderWire: String?, notReady: Boolean, hasNotReady: Boolean, externalMediator: Boolean, hasExternalMediator: Boolean) {
    // Eight slots match the 8 passed to begin. A null bidderWire is written as 0L instead of going
    // through str. Each optional flag is written as 0L when its has-flag is false. Otherwise the
    // flag is written as boxed(1L or 0L). So hasNotReady=true with notReady=false writes
    // boxed(0L), not a bare 0L.
    begin(50, 8, t); slot(target.toLong() and 0xffffffffL); slot(loadId.toLong() and 0xffffffffL); slot(if (ok) 1L else 0L); slot(if (expired) 1L else 0L); slot(telemetry); slot(if (bidderWire == null) 0L else str(bidderWire)); slot(if (hasNotReady) boxed(if (notReady) 1L else 0L) else 0L); slot(if (hasExternalMediator) boxed(if (externalMediator) 1L else 0L) else 0L)
}

fun FlatEventWriter.fsLoadJobDone(t: TimeProviderService, target: Int, loadId: Int) {
    begin(51, 2, t); slot(target.toLong() and 0xffffffffL); slot(loadId.toLong() and 0xffffffffL)
}

fun FlatEventWriter.fsShow(t: TimeProviderService, target: Int, loadedExpired: Boolean) {
    begin(52, 2, t); slot(target.toLong() and 0xffffffffL); slot(if (loadedExpired) 1L else 0L)
}

fun FlatEventWriter.fsShowCalled(t: TimeProviderService, target: Int, showId: Int, showTimeoutMs: Long) {
    begin(53, 3, t); slot(target.toLong() and 0xffffffffL); slot(showId.toLong() and 0xffffffffL); slot(showTimeoutMs)
}

fun FlatEventWriter.fsAdapterEvent(t: TimeProviderService, target: Int, showId: Int, kind: FsEventKind, error: Long, networkName: String, hasDeadline: Boolean, didFireImpression: Boolean, preload: Long, hasLoader: Boolean) {
    // Nine slots match the 9 passed to begin. error and preload are written as raw Longs. kind is
    // written as its FsEventKind ordinal.
    begin(54, 9, t); slot(target.toLong() and 0xffffffffL); slot(showId.toLong() and 0xffffffffL); slot(kind.ordinal.toLong()); slot(error); slot(str(networkName)); slot(if (hasDeadline) 1L else 0L); slot(if (didFireImpression) 1L else 0L); slot(preload); slot(if (hasLoader) 1L else 0L)
}

fun FlatEventWriter.fsShowThrew(t: TimeProviderService, target: Int, showId: Int, error: Long) {
    begin(55, 3, t); slot(target.toLong() and 0xffffffffL); slot(showId.toLong() and 0xffffffffL); slot(error)
}

fun FlatEventWriter.fsShowJobDone(t: TimeProviderService, target: Int, showId: Int) {
    begin(56, 2, t); slot(target.toLong() and 0xffffffffL); slot(showId.toLong() and 0xffffffffL)
}

fun FlatEventWriter.fsDrainFired(t: TimeProviderService, target: Int, facts: Long) {
    begin(57, 2, t); slot(target.toLong() and 0xffffffffL); slot(facts)
}

fun FlatEventWriter.fsRevoke(t: TimeProviderService, target: Int, matchesCurrent: Boolean, facts: Long) {
    begin(58, 3, t); slot(target.toLong() and 0xffffffffL); slot(if (matchesCurrent) 1L else 0L); slot(facts)
}

fun FlatEventWriter.fsDestroy(t: TimeProviderService, target: Int, loadedExpired: Boolean, didFireImpression: Boolean, deposit: Long, cacheEnabled: Boolean, wrapperDestroyed: Boolean, wrapperTransferable: Boolean) {
    begin(59, 7, t); slot(target.toLong() and 0xffffffffL); slot(if (loadedExpired) 1L else 0L); slot(if (didFireImpression) 1L else 0L); slot(deposit); slot(if (cacheEnabled) 1L else 0L); slot(if (wrapperDestroyed) 1L else 0L); slot(if (wrapperTransferable) 1L else 0L)
}

fun FlatEventWriter.fsShellRoutesPlans(t: TimeProviderService, target: Int) {
    begin(60, 1, t); slot(target.toLong() and 0xffffffffL)
}
