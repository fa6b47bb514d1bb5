package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.common.service.TimeProviderService

// Wire-encoding extension functions on FlatEventWriter. Each function writes one event: it begins
// the event with its id, field count and timestamp, then adds one slot per field. Optional values
// are written as 0 when absent, otherwise as a string, boxed or plain slot value.

//  natprobe (357-360)
fun FlatEventWriter.natPartnerExpired(t: TimeProviderService, target: Int, fillId: Int) {
    // The field count given to begin must equal the number of slot calls that follow, here two.
    // Slots are written in field order, so reordering the calls changes which field each value
    // lands in.
    begin(357, 2, t)
    // Masking zero-extends the Int into the low 32 bits, so a negative id keeps its bit pattern as
    // an unsigned value: -1 is written as 4294967295, not -1L. Every Int id in this file goes
    // through the same mask.
    slot((target).toLong() and 0xffffffffL)
    slot((fillId).toLong() and 0xffffffffL)
}

fun FlatEventWriter.natPostLoadError(t: TimeProviderService, target: Int, fillId: Int, error: Long) {
    begin(358, 3, t)
    slot((target).toLong() and 0xffffffffL)
    slot((fillId).toLong() and 0xffffffffL)
    // Error codes are already Long and go out with all 64 bits, unmasked.
    slot((error))
}

fun FlatEventWriter.natDestroy(t: TimeProviderService, target: Int) {
    begin(359, 1, t)
    slot((target).toLong() and 0xffffffffL)
}

fun FlatEventWriter.natForeground(t: TimeProviderService, target: Int, foreground: Boolean) {
    begin(360, 2, t)
    slot((target).toLong() and 0xffffffffL)
    // Booleans are written as 1 for true and 0 for false.
    slot((if (foreground) 1L else 0L))
}

//  orchestration (416-427)
fun FlatEventWriter.orchRegister(
    t: TimeProviderService,
    target: Int,
    adUnitId: String,
    adType: AdType,
    outcomesTarget: Int,
    adUnitName: String?,
) {
    begin(416, 5, t)
    slot((target).toLong() and 0xffffffffL)
    slot(str(adUnitId))
    // The slot carries the enum ordinal, so reordering or inserting AdType constants changes the
    // value written for existing types.
    slot((adType).ordinal.toLong())
    slot((outcomesTarget).toLong() and 0xffffffffL)
    // A null name is written as 0 and never passed to str.
    slot(if (adUnitName == null) 0L else str(adUnitName))
}

fun FlatEventWriter.orchLoad(t: TimeProviderService, target: Int, loadId: Int, snapshotError: Long) {
    begin(417, 3, t)
    slot((target).toLong() and 0xffffffffL)
    slot((loadId).toLong() and 0xffffffffL)
    slot((snapshotError))
}

fun FlatEventWriter.orchMediatorCreated(t: TimeProviderService, target: Int, attemptId: Int) {
    begin(418, 2, t)
    slot((target).toLong() and 0xffffffffL)
    slot((attemptId).toLong() and 0xffffffffL)
}

fun FlatEventWriter.orchMediatorCreateFailed(t: TimeProviderService, target: Int, attemptId: Int, error: Long) {
    begin(419, 3, t)
    slot((target).toLong() and 0xffffffffL)
    slot((attemptId).toLong() and 0xffffffffL)
    slot((error))
}

fun FlatEventWriter.orchMediatorLoaded(
    t: TimeProviderService,
    target: Int,
    attemptId: Int,
    networkName: String?,
    revenueUsd: Double,
    hasRevenueUsd: Boolean,
    revenuePrecision: String?,
    ready: Boolean,
    expired: Boolean,
) {
    begin(420, 7, t)
    slot((target).toLong() and 0xffffffffL)
    slot((attemptId).toLong() and 0xffffffffL)
    slot(if (networkName == null) 0L else str(networkName))
    // Presence comes from hasRevenueUsd, not from the value, so a present 0.0 is still boxed.
    // toRawBits keeps the exact IEEE-754 bits, NaN payloads included.
    slot(if (!hasRevenueUsd) 0L else boxed(revenueUsd.toRawBits()))
    slot(if (revenuePrecision == null) 0L else str(revenuePrecision))
    slot((if (ready) 1L else 0L))
    slot((if (expired) 1L else 0L))
}

fun FlatEventWriter.orchMediatorLoadFailed(t: TimeProviderService, target: Int, attemptId: Int, error: Long) {
    begin(421, 3, t)
    slot((target).toLong() and 0xffffffffL)
    slot((attemptId).toLong() and 0xffffffffL)
    slot((error))
}

fun FlatEventWriter.orchCloudxResult(
    t: TimeProviderService,
    target: Int,
    attemptId: Int,
    ok: Boolean,
    priceUsd: Double,
    hasPriceUsd: Boolean,
    bidderWire: String?,
    error: Long,
    revenuePrecision: String?,
    ready: Boolean,
    deadlineElapsedMs: Long,
    hasDeadlineElapsedMs: Boolean,
    telemetry: Long,
) {
    // Ten slot calls follow. Adding a field needs both a new slot call and a larger count here.
    begin(422, 10, t)
    slot((target).toLong() and 0xffffffffL)
    slot((attemptId).toLong() and 0xffffffffL)
    slot((if (ok) 1L else 0L))
    slot(if (!hasPriceUsd) 0L else boxed(priceUsd.toRawBits()))
    slot(if (bidderWire == null) 0L else str(bidderWire))
    slot((error))
    slot(if (revenuePrecision == null) 0L else str(revenuePrecision))
    slot((if (ready) 1L else 0L))
    // The elapsed time is boxed only when hasDeadlineElapsedMs is set, so an absent value is 0
    // whatever deadlineElapsedMs holds.
    slot(if (hasDeadlineElapsedMs) boxed(deadlineElapsedMs) else 0L)
    slot((telemetry))
}

fun FlatEventWriter.orchArbiterResult(
    t: TimeProviderService,
    target: Int,
    arbitrationId: Int,
    ok: Boolean,
    bidId: String?,
) {
    begin(423, 4, t)
    slot((target).toLong() and 0xffffffffL)
    slot((arbitrationId).toLong() and 0xffffffffL)
    slot((if (ok) 1L else 0L))
    // This keeps the same null-to-0 rule as the if-form used elsewhere.
    slot(bidId?.let { str(it) } ?: 0L)
}

fun FlatEventWriter.orchHandoff(t: TimeProviderService, target: Int, loadId: Int, accepted: Boolean) {
    begin(424, 3, t)
    slot((target).toLong() and 0xffffffffL)
    slot((loadId).toLong() and 0xffffffffL)
    slot((if (accepted) 1L else 0L))
}

fun FlatEventWriter.orchCancel(t: TimeProviderService, target: Int, loadId: Int) {
    begin(425, 2, t)
    slot((target).toLong() and 0xffffffffL)
    slot((loadId).toLong() and 0xffffffffL)
}

fun FlatEventWriter.orchDestroy(t: TimeProviderService, target: Int) {
    begin(426, 1, t)
    slot((target).toLong() and 0xffffffffL)
}

fun FlatEventWriter.orchCandidateState(
    t: TimeProviderService,
    target: Int,
    attemptId: Int,
    ready: Boolean,
    expired: Boolean,
) {
    begin(427, 4, t)
    slot((target).toLong() and 0xffffffffL)
    slot((attemptId).toLong() and 0xffffffffL)
    slot((if (ready) 1L else 0L))
    slot((if (expired) 1L else 0L))
}

//  adv_facade (544-560)
fun FlatEventWriter.advRegister(
    t: TimeProviderService,
    target: Int,
    adUnitId: String,
    adType: AdType,
    coordinator: Int,
    outcomesTarget: Int,
    allowFillTransfer: Boolean,
) {
    begin(544, 6, t)
    slot((target).toLong() and 0xffffffffL)
    slot(str(adUnitId))
    slot((adType).ordinal.toLong())
    slot((coordinator).toLong() and 0xffffffffL)
    slot((outcomesTarget).toLong() and 0xffffffffL)
    slot((if (allowFillTransfer) 1L else 0L))
}

fun FlatEventWriter.advPublisherLoad(t: TimeProviderService, target: Int) {
    begin(545, 1, t)
    slot((target).toLong() and 0xffffffffL)
}

fun FlatEventWriter.advStartAutoRefresh(t: TimeProviderService, target: Int) {
    begin(546, 1, t)
    slot((target).toLong() and 0xffffffffL)
}

fun FlatEventWriter.advStopAutoRefresh(t: TimeProviderService, target: Int) {
    begin(547, 1, t)
    slot((target).toLong() and 0xffffffffL)
}

fun FlatEventWriter.advVisibility(t: TimeProviderService, target: Int, visible: Boolean) {
    begin(548, 2, t)
    slot((target).toLong() and 0xffffffffL)
    slot((if (visible) 1L else 0L))
}

fun FlatEventWriter.advLoadFinished(t: TimeProviderService, target: Int, loadId: Int, ok: Boolean, wrapperId: Int, error: Long) {
    begin(549, 5, t)
    slot((target).toLong() and 0xffffffffL)
    slot((loadId).toLong() and 0xffffffffL)
    slot((if (ok) 1L else 0L))
    slot((wrapperId).toLong() and 0xffffffffL)
    slot((error))
}

fun FlatEventWriter.advImpression(t: TimeProviderService, target: Int, wrapperId: Int) {
    begin(550, 2, t)
    slot((target).toLong() and 0xffffffffL)
    slot((wrapperId).toLong() and 0xffffffffL)
}

fun FlatEventWriter.advPostLoadError(t: TimeProviderService, target: Int, wrapperId: Int, error: Long) {
    begin(551, 3, t)
    slot((target).toLong() and 0xffffffffL)
    slot((wrapperId).toLong() and 0xffffffffL)
    slot((error))
}

fun FlatEventWriter.advInlineVideo(t: TimeProviderService, target: Int, wrapperId: Int, active: Boolean) {
    begin(552, 3, t)
    slot((target).toLong() and 0xffffffffL)
    slot((wrapperId).toLong() and 0xffffffffL)
    slot((if (active) 1L else 0L))
}

fun FlatEventWriter.advQualityBlocked(t: TimeProviderService, target: Int, wrapperId: Int) {
    begin(553, 2, t)
    slot((target).toLong() and 0xffffffffL)
    slot((wrapperId).toLong() and 0xffffffffL)
}

fun FlatEventWriter.advDestroy(t: TimeProviderService, target: Int) {
    begin(554, 1, t)
    slot((target).toLong() and 0xffffffffL)
}

fun FlatEventWriter.advOptimisticFill(t: TimeProviderService, target: Int, loadId: Int, wrapperId: Int) {
    begin(555, 3, t)
    slot((target).toLong() and 0xffffffffL)
    slot((loadId).toLong() and 0xffffffffL)
    slot((wrapperId).toLong() and 0xffffffffL)
}

fun FlatEventWriter.advOptimisticSettled(t: TimeProviderService, target: Int, wrapperId: Int, ok: Boolean, qualityBlocked: Boolean) {
    begin(556, 4, t)
    slot((target).toLong() and 0xffffffffL)
    slot((wrapperId).toLong() and 0xffffffffL)
    slot((if (ok) 1L else 0L))
    slot((if (qualityBlocked) 1L else 0L))
}

fun FlatEventWriter.advSettings(
    t: TimeProviderService,
    target: Int,
    refreshMs: Long,
    autoRefreshDisabled: Boolean,
    maxConcurrent: Int,
    optimisticEnabled: Boolean,
    orchestrated: Boolean,
    allowFillTransfer: Boolean,
    reportsLoadStarts: Boolean,
) {
    begin(557, 8, t)
    slot((target).toLong() and 0xffffffffL)
    // refreshMs is written unchanged as a plain Long.
    slot((refreshMs))
    slot((if (autoRefreshDisabled) 1L else 0L))
    // Unlike the ids, maxConcurrent is sign-extended without a mask, so a negative count stays
    // negative: -1 goes out as -1L.
    slot((maxConcurrent).toLong())
    slot((if (optimisticEnabled) 1L else 0L))
    slot((if (orchestrated) 1L else 0L))
    slot((if (allowFillTransfer) 1L else 0L))
    slot((if (reportsLoadStarts) 1L else 0L))
}

fun FlatEventWriter.advLoadStarted(t: TimeProviderService, target: Int, loadId: Int) {
    begin(558, 2, t)
    slot((target).toLong() and 0xffffffffL)
    slot((loadId).toLong() and 0xffffffffL)
}

fun FlatEventWriter.advAdoptRejected(t: TimeProviderService, target: Int, wrapperId: Int) {
    begin(559, 2, t)
    slot((target).toLong() and 0xffffffffL)
    slot((wrapperId).toLong() and 0xffffffffL)
}

fun FlatEventWriter.advShellLoad(t: TimeProviderService, target: Int, publisher: Boolean) {
    begin(560, 2, t)
    slot((target).toLong() and 0xffffffffL)
    slot((if (publisher) 1L else 0L))
}

// Reserves n slots, fills each with item(i) and returns the resulting list value.
fun FlatEventWriter.slots(n: Int, item: (Int) -> Long): Long {
    // All n slots are reserved before any item is computed. item is then called exactly once per
    // index, from 0 up to n-1, and with n of 0 it is never called.
    val lst = reserve(n)
    for (i in 0 until n) patch(lst, i, item(i))
    // The value returned here comes from list, not from any of the individual items.
    return list(lst, n)
}
