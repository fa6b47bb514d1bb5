/*
 * Turns SDK events, and the records nested inside them, into 64-bit slot values on a
 * FlatEventWriter. Builders such as auWalkBid or sdkStableW reserve a block of n slots, patch
 * indices 0 to n-1 and close it with rec, returning a Long handle; slots closes its block with
 * list instead. Event writers call begin with an opcode, a slot count and the time provider, then
 * append exactly that many values, one slot call each. A nested record reaches its parent as a
 * Long argument, so the caller has already built it before the call that stores it. Every value
 * becomes a Long: ids are masked to unsigned 32 bits, codes and counts are sign-extended, Booleans
 * become 1 or 0, Doubles their raw IEEE bits, enums their ordinal, strings a str, tok, bytes or
 * strMarked result, and an absent optional 0. The enum arrays at the top list constants in the
 * ordinal order the writers encode, and the JvmName exposes the functions to Java as static
 * methods of FlatWireKt.
 */
@file:JvmName("FlatWireKt")

package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.common.service.TimeProviderService

/**
 * Each enum array is cached once because every values() call returns a fresh copy; index i holds
 * the constant whose ordinal is i, the same number auBidOutcome writes for its outcome.
 */
internal val auOutcomeValues = AuOutcome.values()

/**
 * Entry order matches the ordinal that auFailure and auRecordFailure write for stage; reordering
 * AuStage constants changes what every encoded stage value means.
 */
internal val auStageValues = AuStage.values()

internal val areaValues = Area.values()

internal val modeValues = Mode.values()

/**
 * AdType ordinals are written by fillMeta, wireProbe, orchRegister, advRegister, coordAdopt and
 * fsRegister; where the type is optional it is boxed, so ordinal 0 is not confused with absence.
 */
internal val adTypeValues = AdType.values()

/**
 * Matches the ordinal fillMeta writes into slot 3.
 */
internal val fillSourceValues = FillSource.values()

/**
 * Matches the reason ordinal coordFlush writes.
 */
internal val destroyReasonValues = DestroyReason.values()

internal val expirySourceValues = ExpirySource.values()

/**
 * Matches the result ordinal coordPreloadOutcome writes in its third slot.
 */
internal val preloadResultValues = PreloadResult.values()

/**
 * Matches the outcome ordinal coordInFlightOutcome writes.
 */
internal val inFlightOutcomeValues = InFlightOutcome.values()

internal val cacheMetricKindValues = CacheMetricKind.values()

/**
 * Matches the kind ordinal fsAdapterEvent writes.
 */
internal val fsEventKindValues = FsEventKind.values()

/**
 * Matches the loss ordinal trackLoss writes.
 */
internal val telemetryLossValues = TelemetryLoss.values()

/**
 * Matches the ordinal outcomeW writes in slot 1.
 */
internal val telemetryOutcomeValues = TelemetryOutcome.values()

/**
 * Matches the ordinal auBidView writes in slot 13.
 */
internal val admSourceValues = AdmSource.values()

/**
 * Matches the kind ordinal extraKv writes in slot 1.
 */
internal val extraKindValues = ExtraKind.values()

/**
 * Matches the kind ordinal arbBidW writes in slot 4.
 */
internal val arbKindValues = ArbKind.values()

internal val privacySourceValues = PrivacySource.values()

/**
 * Matches the kind ordinal httpAttemptResult writes.
 */
internal val httpKindValues = HttpKind.values()

/**
 * Matches the rung ordinal initRungResult writes.
 */
internal val initRungValues = InitRung.values()

internal val natTerminalValues = NatTerminal.values()

internal val orchOriginValues = OrchOrigin.values()

internal val orchReleaseValues = OrchRelease.values()

internal val advLoadKindValues = AdvLoadKind.values()

internal val advReleaseValues = AdvRelease.values()

internal val advRejectValues = AdvReject.values()

internal val advMetricKindValues = AdvMetricKind.values()

internal val advPauseReasonValues = AdvPauseReason.values()

// Payload records: every field is written positionally into the reserved slots. Absent
// optional fields are written as 0; present optional scalars are written boxed.
internal fun FlatEventWriter.auWalkBid(
  networkWire: String,
  networkName: String,
  networkLabel: String,
  isWaterfall: Boolean,
  bidPayload: String,
  invalidWaterfallSelection: Boolean,
  waterfallAdUnitId: String?,
  waterfallFormat: String?,
  waterfallRevision: String?,
  winnerCtx: Long,
): Long {
        // Reserves exactly ten slots for indices 0 to 9; the count passed to rec below must be the
        // same ten, so adding a field means raising both numbers together.
        val s = reserve(10)
        patch(s, 0, str(networkWire))
        patch(s, 1, str(networkName))
        patch(s, 2, str(networkLabel))
        // A Boolean goes through a UInt literal and comes out as 1L or 0L, the same values the
        // later builders write with plain 1L and 0L.
        patch(s, 3, (if (isWaterfall) 1u else 0u).toLong())
        // The bid payload goes through tok while the network names use str, so these two kinds of
        // string are not interchangeable in their slots.
        patch(s, 4, tok(bidPayload))
        patch(s, 5, (if (invalidWaterfallSelection) 1u else 0u).toLong())
        // A null waterfall field leaves 0 in its slot; a non-null one, even an empty string, goes
        // through str.
        patch(s, 6, if (waterfallAdUnitId == null) 0L else str(waterfallAdUnitId))
        patch(s, 7, if (waterfallFormat == null) 0L else str(waterfallFormat))
        patch(s, 8, if (waterfallRevision == null) 0L else str(waterfallRevision))
        // winnerCtx is stored unchanged, so any record it refers to has already been written by
        // the caller.
        patch(s, 9, winnerCtx)
        // Returns the handle of this record, which a parent record or event then stores as one of
        // its own slot values.
        return rec(s, 10)
    }

internal fun FlatEventWriter.auErr(
  storedBid: Int,
  hasStoredBid: Boolean,
  info: Long,
  cause: String?,
): Long {
        val s = reserve(3)
        // hasStoredBid, not the value, decides presence: the index is masked to unsigned 32 bits
        // and then boxed, so storedBid = -1 becomes boxed(4294967295), and a present storedBid = 0
        // is still told apart from the absent 0.
        patch(s, 0, if (hasStoredBid) boxed(storedBid.toLong() and 0xffffffffL) else 0L)
        // info is a Long passed through unchanged, with no absent case.
        patch(s, 1, info)
        // Only the cause is optional in this record.
        patch(s, 2, if (cause == null) 0L else str(cause))
        return rec(s, 3)
    }

internal fun FlatEventWriter.auBidOutcome(
  bidIndex: Int,
  outcome: AuOutcome,
): Long {
        val s = reserve(2)
        // The mask keeps the low 32 bits: bidIndex 7 stays 7, and bidIndex -1 becomes 4294967295
        // instead of a negative Long.
        patch(s, 0, bidIndex.toLong() and 0xffffffffL)
        // The enum is written by ordinal, so what is encoded is its position in AuOutcome, not its
        // name.
        patch(s, 1, outcome.ordinal.toLong())
        return rec(s, 2)
    }

internal fun FlatEventWriter.auFailure(
  ageMs: Long,
  stage: AuStage,
  latencyMs: Long,
  errorCode: Int,
  timeoutMs: Long,
  hasTimeoutMs: Boolean,
  format: String,
): Long {
        val s = reserve(6)
        patch(s, 0, ageMs)
        patch(s, 1, stage.ordinal.toLong())
        patch(s, 2, latencyMs)
        // errorCode is sign-extended rather than masked, so -1 stays -1L; in this file ids and
        // indices are masked, while codes and counts are not.
        patch(s, 3, errorCode.toLong())
        // timeoutMs is boxed only when hasTimeoutMs is set, so a real zero timeout differs from
        // the bare 0 that marks absence.
        patch(s, 4, if (hasTimeoutMs) boxed(timeoutMs) else 0L)
        patch(s, 5, str(format))
        return rec(s, 6)
    }

internal fun FlatEventWriter.auBidderOutcome(
  bidder: String,
  lastSuccessAgeMs: Long,
  hasLastSuccessAgeMs: Boolean,
  loadFailures: Int,
  renderFailures: Int,
  failures: Long,
): Long {
        val s = reserve(5)
        patch(s, 0, str(bidder))
        // When hasLastSuccessAgeMs is false the age argument is ignored and slot 1 holds 0.
        patch(s, 1, if (hasLastSuccessAgeMs) boxed(lastSuccessAgeMs) else 0L)
        patch(s, 2, loadFailures.toLong())
        patch(s, 3, renderFailures.toLong())
        // failures is a Long passed straight through, next to the two Int counters, which are
        // sign-extended.
        patch(s, 4, failures)
        return rec(s, 5)
    }

internal fun FlatEventWriter.clock(
  wallMs: Long,
  elapsedMs: Long,
  uptimeMs: Long,
): Long {
        // The three readings are stored as raw Longs in a fixed order (wall time, elapsed time,
        // uptime), with no conversion and no absent case.
        val s = reserve(3)
        patch(s, 0, wallMs)
        patch(s, 1, elapsedMs)
        patch(s, 2, uptimeMs)
        return rec(s, 3)
    }

internal fun FlatEventWriter.latch(
  backgrounded: Boolean,
  stops: Long,
  known: Boolean,
): Long {
        val s = reserve(3)
        // backgrounded and known are stored as 1 or 0 on either side of the stops counter, which
        // is passed through unchanged.
        patch(s, 0, (if (backgrounded) 1u else 0u).toLong())
        patch(s, 1, stops)
        patch(s, 2, (if (known) 1u else 0u).toLong())
        return rec(s, 3)
    }

internal fun FlatEventWriter.wireProbe(
  fBool: Boolean,
  fU8: Int,
  fU16: Int,
  fU32: Int,
  fI32: Int,
  fI64: Long,
  fF64: Double,
  fStr: String,
  fBytes: ByteArray,
  fClosed: AdType,
  fOpenKnown: String,
  fOpenUnknown: String,
  fStruct: Long,
  fOptSome: String?,
  fOptNone: Long,
  hasFOptNone: Boolean,
  fOptEnum: AdType?,
  fOptStruct: Long,
  fList: Long,
  fListStr: Long,
  fListStruct: Long,
  fListOpen: Long,
  fOptList: Long,
  fOptListNone: Long,
  fTok: String,
  fOptTok: String?,
): Long {
        // Takes 26 arguments but reserves 25 slots, because fOptNone and hasFOptNone share slot
        // 14; every other argument has its own slot at a fixed index.
        val s = reserve(25)
        patch(s, 0, (if (fBool) 1u else 0u).toLong())
        // fU8 and fU16 get the same 32-bit mask as fU32, so they are not narrowed to 8 or 16 bits
        // here; an fU8 of 300 is written as 300.
        patch(s, 1, fU8.toLong() and 0xffffffffL)
        patch(s, 2, fU16.toLong() and 0xffffffffL)
        patch(s, 3, fU32.toLong() and 0xffffffffL)
        // fI32 is sign-extended: -5 becomes -5L, whereas the masked fU32 slot would turn -5 into
        // 4294967291.
        patch(s, 4, fI32.toLong())
        patch(s, 5, fI64)
        // Raw bits keep the exact IEEE 754 pattern, NaN payloads included; 1.0 is written as
        // 0x3FF0000000000000. The later builders use toRawBits, which gives the same bits.
        patch(s, 6, java.lang.Double.doubleToRawLongBits(fF64))
        patch(s, 7, str(fStr))
        // fBytes goes through bytes, the byte-array encoding also used for blobs in the event
        // writers.
        patch(s, 8, bytes(fBytes))
        // The closed enum is a bare ordinal with no marker.
        patch(s, 9, fClosed.ordinal.toLong())
        // Open enums: a known code is written as its index, anything else as a marked string.
        val koIdx = ProbeKindCodes.known.indexOf(fOpenKnown)
        patch(s, 10, if (koIdx >= 0) koIdx.toLong() else strMarked(fOpenKnown))
        // fOpenUnknown goes through the same lookup, so whether it ends up as an index or as a
        // marked string depends only on the known list, not on the parameter name.
        val kuIdx = ProbeKindCodes.known.indexOf(fOpenUnknown)
        patch(s, 11, if (kuIdx >= 0) kuIdx.toLong() else strMarked(fOpenUnknown))
        // fStruct and the list arguments up to slot 22 are handles stored unchanged; no null or
        // presence check is made on them.
        patch(s, 12, fStruct)
        patch(s, 13, if (fOptSome == null) 0L else str(fOptSome))
        patch(s, 14, if (hasFOptNone) boxed(fOptNone) else 0L)
        // The optional enum is boxed rather than written bare, because ordinal 0 would otherwise
        // be the same 0 that means absent.
        patch(s, 15, if (fOptEnum == null) 0L else boxed(fOptEnum.ordinal.toLong()))
        // fOptStruct, fOptList and fOptListNone are not boxed; whatever Long the caller passes, 0
        // included, is written as is.
        patch(s, 16, fOptStruct)
        patch(s, 17, fList)
        patch(s, 18, fListStr)
        patch(s, 19, fListStruct)
        patch(s, 20, fListOpen)
        patch(s, 21, fOptList)
        patch(s, 22, fOptListNone)
        patch(s, 23, tok(fTok))
        // An optional token is boxed around tok, while an optional string such as fOptSome goes
        // through str without boxing.
        patch(s, 24, if (fOptTok == null) 0L else boxed(tok(fOptTok)))
        return rec(s, 25)
    }

internal fun FlatEventWriter.auctionCtx(
  auctionId: String,
  adUnitId: String,
  orchestrationId: String?,
  adUnitType: String?,
  adUnitName: String?,
  placement: String?,
  customData: String?,
  mediatorName: String?,
  winningBidderName: String?,
  configPayload: String?,
): Long {
        // auctionId and adUnitId are required and use str; the eight fields after them are
        // optional and write 0 when null.
        val s = reserve(10)
        patch(s, 0, str(auctionId))
        patch(s, 1, str(adUnitId))
        patch(s, 2, if (orchestrationId == null) 0L else str(orchestrationId))
        patch(s, 3, if (adUnitType == null) 0L else str(adUnitType))
        patch(s, 4, if (adUnitName == null) 0L else str(adUnitName))
        patch(s, 5, if (placement == null) 0L else str(placement))
        patch(s, 6, if (customData == null) 0L else str(customData))
        patch(s, 7, if (mediatorName == null) 0L else str(mediatorName))
        patch(s, 8, if (winningBidderName == null) 0L else str(winningBidderName))
        // configPayload is the one field here encoded as a boxed token instead of a string.
        patch(s, 9, if (configPayload == null) 0L else boxed(tok(configPayload)))
        return rec(s, 10)
    }

internal fun FlatEventWriter.fillTelemetry(
  ctx: Long,
  auctionPayload: String,
  bidPayload: String,
  mediatorAttemptPayload: String,
  heldSince: Long,
): Long {
        // Three payload strings go through tok between two Longs stored unchanged, ctx first and
        // heldSince last.
        val s = reserve(5)
        patch(s, 0, ctx)
        patch(s, 1, tok(auctionPayload))
        patch(s, 2, tok(bidPayload))
        patch(s, 3, tok(mediatorAttemptPayload))
        patch(s, 4, heldSince)
        return rec(s, 5)
    }

internal fun FlatEventWriter.errorInfo(
  code: Int,
  message: String,
  wireCode: Int,
  hasWireCode: Boolean,
  configPayload: String?,
): Long {
        val s = reserve(4)
        // code is sign-extended and always present, while wireCode in slot 2 is boxed only when
        // hasWireCode is set, so a wire code of 0 can still be sent.
        patch(s, 0, code.toLong())
        patch(s, 1, str(message))
        patch(s, 2, if (hasWireCode) boxed(wireCode.toLong()) else 0L)
        // The optional config payload uses the same boxed-token form as auctionCtx.
        patch(s, 3, if (configPayload == null) 0L else boxed(tok(configPayload)))
        return rec(s, 4)
    }

internal fun FlatEventWriter.fillMeta(
  fillId: Int,
  auctionId: String,
  adType: AdType,
  source: FillSource,
  createdAtMs: Long,
  ttlMs: Long,
  bidDeadlineBinding: Boolean,
  inFlight: Boolean,
  winningBidderWire: String?,
  telemetry: Long,
): Long {
        val s = reserve(10)
        // fillId is masked to unsigned 32 bits, so a negative id arrives as a large positive
        // value.
        patch(s, 0, fillId.toLong() and 0xffffffffL)
        patch(s, 1, str(auctionId))
        // adType and source are both ordinals, in the order of adTypeValues and fillSourceValues.
        patch(s, 2, adType.ordinal.toLong())
        patch(s, 3, source.ordinal.toLong())
        // createdAtMs and ttlMs are stored as given, with no conversion or range check.
        patch(s, 4, createdAtMs)
        patch(s, 5, ttlMs)
        patch(s, 6, (if (bidDeadlineBinding) 1u else 0u).toLong())
        patch(s, 7, (if (inFlight) 1u else 0u).toLong())
        patch(s, 8, if (winningBidderWire == null) 0L else str(winningBidderWire))
        // telemetry is a handle passed through unchanged.
        patch(s, 9, telemetry)
        return rec(s, 10)
    }

// Top-level wire-encoding helpers. Each function writes one record of telemetry fields through a
// FlatEventWriter and returns the record handle it produces.
// The FlatEventWriter members used here are:
// fun reserve(fieldCount: Int): Int
// fun patch(slot: Int, index: Int, value: Long)
// fun rec(slot: Int, fieldCount: Int): Long
// fun boxed(value: Long): Long
// fun str(value: String): Long
// fun tok(value: String): Long

internal fun FlatEventWriter.preloadCfg(
    globalEnabled: Boolean, adUnitEnabled: Boolean, commitRateFloorPct: Int,
    cacheEnabled: Boolean, hasPublisherTargeting: Boolean,
    adTypeUnknown: Boolean, hasAdTypeUnknown: Boolean,
): Long {
    // Six slots for seven arguments, since adTypeUnknown and hasAdTypeUnknown share slot 5.
    val s = reserve(6)
    patch(s, 0, (if (globalEnabled) 1L else 0L))
    patch(s, 1, (if (adUnitEnabled) 1L else 0L))
    // The percentage is sign-extended with no range check, so -1 or 150 pass through as written.
    patch(s, 2, (commitRateFloorPct.toLong()))
    patch(s, 3, (if (cacheEnabled) 1L else 0L))
    patch(s, 4, (if (hasPublisherTargeting) 1L else 0L))
    // A tri-state flag: absent writes 0, present false writes boxed(0), and present true writes
    // boxed(1).
    patch(s, 5, if (hasAdTypeUnknown) boxed(if (adTypeUnknown) 1L else 0L) else 0L)
    return rec(s, 6)
}

internal fun FlatEventWriter.coordStats(
    hasFill: Boolean, preloadInFlight: Boolean, created: Int,
    committed: Int, expiredUnused: Int, autoDisabled: Boolean,
    activeLoads: Int,
): Long {
    // All counters are sign-extended Ints and all flags are 1 or 0; no field is optional.
    val s = reserve(7)
    patch(s, 0, (if (hasFill) 1L else 0L))
    patch(s, 1, (if (preloadInFlight) 1L else 0L))
    patch(s, 2, (created.toLong()))
    patch(s, 3, (committed.toLong()))
    patch(s, 4, (expiredUnused.toLong()))
    patch(s, 5, (if (autoDisabled) 1L else 0L))
    patch(s, 6, (activeLoads.toLong()))
    return rec(s, 7)
}

internal fun FlatEventWriter.loadFacts(
    cachedReady: Boolean, cachedExpired: Boolean, parkedExpired: Boolean,
    parkedTypeOk: Boolean, maxConcurrent: Int,
    parkedNotReadyExternal: Boolean, hasParkedNotReadyExternal: Boolean,
    parkedNotReady: Boolean, hasParkedNotReady: Boolean,
): Long {
    // Nine arguments fill seven slots, because the two has-flags fold into slots 5 and 6.
    val s = reserve(7)
    patch(s, 0, (if (cachedReady) 1L else 0L))
    patch(s, 1, (if (cachedExpired) 1L else 0L))
    patch(s, 2, (if (parkedExpired) 1L else 0L))
    patch(s, 3, (if (parkedTypeOk) 1L else 0L))
    patch(s, 4, (maxConcurrent.toLong()))
    // Written with a negated test, while slot 6 tests directly; both give 0 when absent and boxed
    // 1 or 0 when present.
    patch(s, 5, if (!hasParkedNotReadyExternal) 0L else boxed(if (parkedNotReadyExternal) 1L else 0L))
    patch(s, 6, if (hasParkedNotReady) boxed(if (parkedNotReady) 1L else 0L) else 0L)
    return rec(s, 7)
}

internal fun FlatEventWriter.eventEndpoints(
    init: String?, bidReq: String?, loadSuccess: String?,
    loss: String?, orchestrationStart: String?, mediatorAttempt: String?,
    orchestratorSelection: String?, impression: String?, click: String?,
    reward: String?, error: String?, adRevenue: String?,
    gamAuctionResult: String?,
): Long {
    // Thirteen optional strings, one per slot in this fixed order; any null, or all of them, gives
    // a 0 slot, so moving a parameter changes which endpoint each slot means.
    val s = reserve(13)
    patch(s, 0, if (init == null) 0L else str(init))
    patch(s, 1, if (bidReq == null) 0L else str(bidReq))
    patch(s, 2, if (loadSuccess == null) 0L else str(loadSuccess))
    patch(s, 3, if (loss == null) 0L else str(loss))
    patch(s, 4, if (orchestrationStart == null) 0L else str(orchestrationStart))
    patch(s, 5, if (mediatorAttempt == null) 0L else str(mediatorAttempt))
    patch(s, 6, if (orchestratorSelection == null) 0L else str(orchestratorSelection))
    patch(s, 7, if (impression == null) 0L else str(impression))
    patch(s, 8, if (click == null) 0L else str(click))
    patch(s, 9, if (reward == null) 0L else str(reward))
    patch(s, 10, if (error == null) 0L else str(error))
    patch(s, 11, if (adRevenue == null) 0L else str(adRevenue))
    patch(s, 12, if (gamAuctionResult == null) 0L else str(gamAuctionResult))
    return rec(s, 13)
}

internal fun FlatEventWriter.orchSummary(
    attemptCount: Int, attemptLoadCount: Int, attemptLoadPriceSum: Double,
): Long {
    val s = reserve(3)
    // Both attempt counts are sign-extended.
    patch(s, 0, (attemptCount.toLong()))
    patch(s, 1, (attemptLoadCount.toLong()))
    // The price sum is stored as raw double bits; a sum of 0.5 is written as 0x3FE0000000000000.
    patch(s, 2, (attemptLoadPriceSum.toRawBits()))
    return rec(s, 3)
}

internal fun FlatEventWriter.outcomeW(
    bidPayload: String, outcome: TelemetryOutcome, auctionPayload: String,
): Long {
    val s = reserve(3)
    // Both payload strings use tok and sit on either side of the outcome ordinal, whose order is
    // that of telemetryOutcomeValues.
    patch(s, 0, tok(bidPayload))
    patch(s, 1, (outcome.ordinal.toLong()))
    patch(s, 2, tok(auctionPayload))
    return rec(s, 3)
}

internal fun FlatEventWriter.pendingItem(endpointUrl: String, eventJson: String): Long {
    // Both fields are required and stored through str, the event JSON included.
    val s = reserve(2)
    patch(s, 0, str(endpointUrl))
    patch(s, 1, str(eventJson))
    return rec(s, 2)
}

internal fun FlatEventWriter.metricRate(name: String, sampleRate: Double): Long {
    val s = reserve(2)
    patch(s, 0, str(name))
    // The sample rate is stored as raw bits, so 0.0 becomes 0 and 1.0 becomes 0x3FF0000000000000.
    patch(s, 1, (sampleRate.toRawBits()))
    return rec(s, 2)
}

internal fun FlatEventWriter.metricsCfg(
    sendIntervalS: Long, maxQueue: Int, sampleRate: Double, rates: Long,
): Long {
    val s = reserve(4)
    // The send interval is a Long in seconds, stored without conversion; maxQueue is
    // sign-extended.
    patch(s, 0, (sendIntervalS))
    patch(s, 1, (maxQueue.toLong()))
    patch(s, 2, (sampleRate.toRawBits()))
    // rates is a handle stored unchanged, with no presence check.
    patch(s, 3, (rates))
    return rec(s, 4)
}

internal fun FlatEventWriter.auBidView(
    seatIndex: Int, spanStart: Int, spanLen: Int, admStart: Int, admLen: Int, rank: Int,
    expSeconds: Long, hasExpSeconds: Boolean, revenue: Double, bidPayload: String, adaptercode: String,
    cloudxRendered: Boolean, invalidWaterfallSelection: Boolean, id: String,
    admSource: AdmSource, admText: String?, crtype: String?, playerConfig: Long,
    dealId: String?, creativeId: String?,
    mtype: Int, hasMtype: Boolean, mtypeInvalid: Boolean,
    adomain: Long, arbiterBidPayload: String?,
    adapterExtras: Long,
): Long {
    // Twenty-six arguments fill 24 slots, because hasExpSeconds and hasMtype fold into slots 6 and
    // 19.
    val s = reserve(24)
    // The seat index and the two start and length pairs are masked to unsigned 32 bits; rank in
    // slot 5 is not masked, so a rank of -1 stays -1L.
    patch(s, 0, (seatIndex.toLong() and 0xFFFFFFFFL))
    patch(s, 1, (spanStart.toLong() and 0xFFFFFFFFL))
    patch(s, 2, (spanLen.toLong() and 0xFFFFFFFFL))
    patch(s, 3, (admStart.toLong() and 0xFFFFFFFFL))
    patch(s, 4, (admLen.toLong() and 0xFFFFFFFFL))
    patch(s, 5, (rank.toLong()))
    // expSeconds is boxed only when hasExpSeconds is set, so a zero expiry can be sent.
    patch(s, 6, if (!hasExpSeconds) 0L else boxed((expSeconds)))
    patch(s, 7, (revenue.toRawBits()))
    // bidPayload is a token, while adaptercode and id are plain strings.
    patch(s, 8, tok(bidPayload))
    patch(s, 9, str(adaptercode))
    patch(s, 10, (if (cloudxRendered) 1L else 0L))
    patch(s, 11, (if (invalidWaterfallSelection) 1L else 0L))
    patch(s, 12, str(id))
    // admSource is an ordinal in the order of admSourceValues.
    patch(s, 13, (admSource.ordinal.toLong()))
    patch(s, 14, if (admText == null) 0L else str(admText))
    patch(s, 15, if (crtype == null) 0L else str(crtype))
    // playerConfig is a handle stored unchanged, as are adomain and adapterExtras below.
    patch(s, 16, (playerConfig))
    patch(s, 17, if (dealId == null) 0L else str(dealId))
    patch(s, 18, if (creativeId == null) 0L else str(creativeId))
    // mtype is an optional boxed Int, and mtypeInvalid in the next slot is a separate plain flag,
    // so both can be sent together.
    patch(s, 19, if (!hasMtype) 0L else boxed((mtype.toLong())))
    patch(s, 20, (if (mtypeInvalid) 1L else 0L))
    patch(s, 21, (adomain))
    // arbiterBidPayload is optional and boxed around tok, unlike the required bidPayload in slot
    // 8.
    patch(s, 22, if (arbiterBidPayload == null) 0L else boxed(tok(arbiterBidPayload)))
    patch(s, 23, (adapterExtras))
    return rec(s, 24)
}

internal fun FlatEventWriter.extraKv(
    key: String, kind: ExtraKind, s: String?, n: Long, d: Double,
    b: Boolean, json: String?,
): Long {
    // The slot handle is named slot because the parameter s already holds the string value.
    val slot = reserve(7)
    patch(slot, 0, str(key))
    // kind is written by ordinal, yet every value slot after it is written as well, whatever the
    // kind; n, d and b have no absent marker, so unused variants carry whatever the caller passed.
    patch(slot, 1, (kind.ordinal.toLong()))
    patch(slot, 2, if (s == null) 0L else str(s))
    patch(slot, 3, (n))
    patch(slot, 4, (d.toRawBits()))
    // d is stored as raw bits, so 0.0 is written as 0.
    patch(slot, 5, (if (b) 1L else 0L))
    patch(slot, 6, if (json == null) 0L else str(json))
    return rec(slot, 7)
}

internal fun FlatEventWriter.endCardW(
    appIconUrl: String?, appName: String?, ctaText: String?,
    clickThrough: String?, impLink: String?, clickTracking: String?,
    skipEvent: String?,
): Long {
    // Seven optional strings; each null becomes 0.
    val s = reserve(7)
    patch(s, 0, if (appIconUrl == null) 0L else str(appIconUrl))
    patch(s, 1, if (appName == null) 0L else str(appName))
    patch(s, 2, if (ctaText == null) 0L else str(ctaText))
    patch(s, 3, if (clickThrough == null) 0L else str(clickThrough))
    patch(s, 4, if (impLink == null) 0L else str(impLink))
    patch(s, 5, if (clickTracking == null) 0L else str(clickTracking))
    // The test is turned around compared with the lines above, but the result is the same.
    patch(s, 6, if (skipEvent != null) str(skipEvent) else 0L)
    return rec(s, 7)
}

internal fun FlatEventWriter.playerConfigW(
    closeDelayS: Double, skipDelayS: Double, mutedByDefault: Boolean,
    hasMutedByDefault: Boolean, clickableVideo: Boolean, ctaText: String?,
    orientation: String?, dec: Long, cards: Long,
): Long {
    // Nine arguments fill eight slots, since hasMutedByDefault folds into slot 2.
    val s = reserve(8)
    // The delays are stored as raw double bits with no boxing, so a delay of 0.0 is written as 0
    // and has no absent case.
    patch(s, 0, (closeDelayS.toRawBits()))
    patch(s, 1, (skipDelayS.toRawBits()))
    // mutedByDefault is tri-state: 0 when unknown, boxed(1) or boxed(0) when known.
    patch(s, 2, if (!hasMutedByDefault) 0L else boxed((if (mutedByDefault) 1L else 0L)))
    patch(s, 3, (if (clickableVideo) 1L else 0L))
    patch(s, 4, if (ctaText == null) 0L else str(ctaText))
    patch(s, 5, if (orientation == null) 0L else str(orientation))
    // dec and cards are handles stored unchanged.
    patch(s, 6, (dec))
    patch(s, 7, (cards))
    return rec(s, 8)
}

internal fun FlatEventWriter.sdkStableW(
    appBundle: String, appVersion: String?, appBuildNumber: String?,
    appDistribution: String?, sdkVersion: String, pluginVersion: String?,
    deviceOs: String, osVersion: String, deviceMake: String,
    deviceModel: String, deviceType: String?, deviceLanguage: String?,
    deviceScreenW: Int, hasDeviceScreenW: Boolean, deviceScreenH: Int, hasDeviceScreenH: Boolean,
    devicePpi: Int, hasDevicePpi: Boolean, screenScale: Double,
    hasScreenScale: Boolean, deviceCarrier: String?,
    isVirtualDevice: Boolean, hasIsVirtualDevice: Boolean,
    androidApiLevel: Int, hasAndroidApiLevel: Boolean, adapterApiVersion: Int, hasAdapterApiVersion: Boolean,
): Long {
    // Twenty-seven arguments fill 20 slots: seven has-flags each fold into the slot of the value
    // they guard.
    val s = reserve(20)
    // appBundle, sdkVersion, deviceOs, osVersion, deviceMake and deviceModel are the required
    // strings; the other strings write 0 when null.
    patch(s, 0, str(appBundle))
    patch(s, 1, if (appVersion == null) 0L else str(appVersion))
    patch(s, 2, if (appBuildNumber == null) 0L else str(appBuildNumber))
    patch(s, 3, if (appDistribution == null) 0L else str(appDistribution))
    patch(s, 4, str(sdkVersion))
    patch(s, 5, if (pluginVersion == null) 0L else str(pluginVersion))
    patch(s, 6, str(deviceOs))
    patch(s, 7, str(osVersion))
    patch(s, 8, str(deviceMake))
    patch(s, 9, str(deviceModel))
    patch(s, 10, if (deviceType == null) 0L else str(deviceType))
    patch(s, 11, if (deviceLanguage == null) 0L else str(deviceLanguage))
    // Screen size and density are boxed when present, so a reported width of 0 differs from an
    // unknown one.
    patch(s, 12, if (!hasDeviceScreenW) 0L else boxed((deviceScreenW.toLong())))
    patch(s, 13, if (!hasDeviceScreenH) 0L else boxed((deviceScreenH.toLong())))
    patch(s, 14, if (!hasDevicePpi) 0L else boxed((devicePpi.toLong())))
    // Boxing matters here: 0.0.toRawBits() is 0, which would otherwise look the same as an absent
    // scale.
    patch(s, 15, if (!hasScreenScale) 0L else boxed((screenScale.toRawBits())))
    patch(s, 16, if (deviceCarrier == null) 0L else str(deviceCarrier))
    // isVirtualDevice is tri-state, 0 when unknown and boxed 1 or 0 when known.
    patch(s, 17, if (!hasIsVirtualDevice) 0L else boxed((if (isVirtualDevice) 1L else 0L)))
    patch(s, 18, if (!hasAndroidApiLevel) 0L else boxed((androidApiLevel.toLong())))
    // Same encoding as the lines above, written with the condition the other way round.
    patch(s, 19, if (hasAdapterApiVersion) boxed((adapterApiVersion.toLong())) else 0L)
    return rec(s, 20)
}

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
  // Eleven arguments fill seven slots, because four has-flags fold into slots 1, 3, 4 and 5.
  val p = reserve(7)
  patch(p, 0, if (deviceUa == null) 0L else str(deviceUa))
  // Connection type and UTC offset are boxed when present, so a connection type of 0 or an offset
  // of 0 is still sent.
  patch(p, 1, if (!hasDeviceConnectionType) 0L else boxed(deviceConnectionType.toLong()))
  patch(p, 2, if (androidWebViewVersion == null) 0L else str(androidWebViewVersion))
  patch(p, 3, if (!hasGeoUtcoffset) 0L else boxed(geoUtcoffset.toLong()))
  patch(p, 4, if (!hasAppUptimeMs) 0L else boxed(appUptimeMs))
  patch(p, 5, if (!hasAppUptimeWallMs) 0L else boxed(appUptimeWallMs))
  // dnsFiltered is the only plain flag in this record and has no unknown state.
  patch(p, 6, if (dnsFiltered) 1L else 0L)
  return rec(p, 7)
}

internal fun FlatEventWriter.metricGateW(name: String, rate: Double): Long {
  val p = reserve(2)
  // Known metric names are written as their index; others as a marked string.
  val idx = MetricNameCodes.known.indexOf(name)
  // If name is the second known metric name, slot 0 holds 1; a name not in the list goes through
  // strMarked instead.
  patch(p, 0, if (idx >= 0) idx.toLong() else strMarked(name))
  // rate is stored as raw double bits.
  patch(p, 1, rate.toRawBits())
  return rec(p, 2)
}

internal fun FlatEventWriter.configParsedW(
  configId: Int, view: ByteArray, rawJson: ByteArray,
  configPayload: String?, attemptPayloads: Long,
): Long {
  // configId is masked to unsigned 32 bits; view and rawJson are both written through bytes.
  val p = reserve(5)
  patch(p, 0, configId.toLong() and 0xFFFFFFFFL)
  patch(p, 1, bytes(view))
  patch(p, 2, bytes(rawJson))
  // The optional config payload is boxed around tok, as in auctionCtx and errorInfo.
  patch(p, 3, if (configPayload == null) 0L else boxed(tok(configPayload)))
  // attemptPayloads is a handle stored unchanged.
  patch(p, 4, attemptPayloads)
  return rec(p, 5)
}

internal fun FlatEventWriter.auParticipant(rank: Int, round: String?, lineItemId: String?): Long {
  // rank is sign-extended, not masked, and round is optional.
  val p = reserve(3); patch(p, 0, rank.toLong()); patch(p, 1, if (round == null) 0L else str(round))
  // lineItemId writes 0 when null; the turned-around test gives the same result as the null checks
  // elsewhere.
  patch(p, 2, if (lineItemId != null) str(lineItemId) else 0L); return rec(p, 3)
}

internal fun FlatEventWriter.auNonBid(impId: String?, statusCode: Int): Long {
  // An optional impression id, then the status code, sign-extended.
  val p = reserve(2); patch(p, 0, if (impId == null) 0L else str(impId)); patch(p, 1, statusCode.toLong())
  return rec(p, 2)
}

internal fun FlatEventWriter.auSeatNonBid(seat: String?, nonbids: Long): Long {
  // nonbids is a handle stored unchanged after the optional seat.
  val p = reserve(2); patch(p, 0, if (seat == null) 0L else str(seat)); patch(p, 1, nonbids)
  return rec(p, 2)
}

internal fun FlatEventWriter.kvW(key: String, value: String): Long {
  // Key and value are both required strings.
  val p = reserve(2); patch(p, 0, str(key)); patch(p, 1, str(value)); return rec(p, 2)
}

internal fun FlatEventWriter.formatCountW(format: String, count: Int): Long {
  // count is sign-extended.
  val p = reserve(2); patch(p, 0, str(format)); patch(p, 1, count.toLong()); return rec(p, 2)
}

internal fun FlatEventWriter.adaptiveW(w: Int, maxHeight: Int, hasMaxHeight: Boolean): Long {
  // maxHeight is boxed when present, so a maximum height of 0 is not taken as absent; w is always
  // written.
  val p = reserve(2); patch(p, 0, w.toLong()); patch(p, 1, if (!hasMaxHeight) 0L else boxed(maxHeight.toLong())); return rec(p, 2)
}

internal fun FlatEventWriter.neftaW(nuid: String, sessionId: Int, adOpportunityId: Int, sessionStartTime: Long): Long {
  // Four required fields; the two Int ids are sign-extended rather than masked, and
  // sessionStartTime is stored unchanged.
  val p = reserve(4)
  patch(p, 0, str(nuid)); patch(p, 1, sessionId.toLong()); patch(p, 2, adOpportunityId.toLong()); patch(p, 3, sessionStartTime)
  return rec(p, 4)
}

internal fun FlatEventWriter.signalFragmentW(network: String, json: String): Long {
  // The network name and its JSON fragment both go through str.
  val p = reserve(2); patch(p, 0, str(network)); patch(p, 1, str(json)); return rec(p, 2)
}

internal fun FlatEventWriter.gwfFillW(adUnitId: String, cpm: Double, precision: String): Long {
  // cpm is stored as raw double bits, with no presence flag.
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
  // Twenty-five arguments fill 20 slots, because five has-flags fold into slots 8, 14, 16, 17 and
  // 19.
  val p = reserve(20)
  // The four required fields share one line; extras is a handle stored unchanged.
  patch(p, 0, str(bidId)); patch(p, 1, str(platform)); patch(p, 2, str(platformName)); patch(p, 3, extras)
  patch(p, 4, kind.ordinal.toLong())
  patch(p, 5, if (adUnitId == null) 0L else str(adUnitId))
  patch(p, 6, if (networkName == null) 0L else str(networkName))
  patch(p, 7, if (networkPlacement == null) 0L else str(networkPlacement))
  // Optional prices are boxed raw bits, so a revenue of 0.0, whose raw bits are 0, still differs
  // from an absent revenue.
  patch(p, 8, if (!hasRevenue) 0L else boxed(revenue.toRawBits()))
  // The four payload fields are each optional and boxed around tok.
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
 * Opcodes for the au* event writers below; the series goes on with the literals 122 and 123 in
 * auRecordFailure and auOutcomesQuery. Other writers pass their opcode as a literal, and overloads
 * that differ only in how one slot is encoded share one: 97, 112, 145 and 202.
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
  // The 10 passed to begin must equal the number of slot calls that follow, here target plus nine
  // fields; adding a field means raising this count too.
  begin(GR_AU_LOAD_REQUESTED, 10, t)
  // target is masked to unsigned 32 bits and goes first; every begin-based writer in this file
  // starts with it except latchChanged, appLifecycle, debugPanic and trustedClockSync.
  slot(target.toLong() and 0xFFFFFFFFL)
  slot(str(auctionId))
  slot(str(adUnitId))
  slot(str(formatV2))
  slot(budgetMs)
  // outcomesTarget is masked like target.
  slot(outcomesTarget.toLong() and 0xFFFFFFFFL)
  // auction and bids are handles stored unchanged, around the string and token slots.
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
  // Four slots; a null currentRevision writes 0.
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
  // waitedMs is stored as given, and timedOut and failed are two independent flags, so both can be
  // 1.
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
  // Only identifiers: target, the auction id and the masked bid index.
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
  // error is a Long stored unchanged with no absent case, while cause in the next slot is
  // optional.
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
  // Uses the same first five slots as auAdapterCreateFailed and adds two plain flags.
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
  // expired is tri-state: 0 when unknown, boxed(1) or boxed(0) when known.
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
  // timedOut is a plain flag, while cause is optional.
  slot(if (timedOut) 1L else 0L)
  slot(if (cause == null) 0L else str(cause))
}

internal fun FlatEventWriter.auRecordLoadSuccess(
  t: TimeProviderService,
  target: Int,
  bidder: String,
) {
  // Two slots: target and the bidder name.
  begin(GR_AU_RECORD_LOAD_SUCCESS, 2, t)
  slot(target.toLong() and 0xFFFFFFFFL)
  slot(str(bidder))
}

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
    // The Track* writers share a head of target, header id and optional trusted time, then add the
    // auction handle and payload tokens; this one ends with the bidOutcomes handle in slot 11.
    begin(93, 12, t)
    slot(target.toLong() and 0xffffffffL)
    slot(str(headerId))
    // trustedMs is boxed only when hasTrustedMs is set, so a trusted time of 0 differs from none;
    // the same encoding appears in every Track* writer.
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(auction)
    slot(tok(auctionPayload))
    slot(tok(bidPayload))
    slot(if (creativeId == null) 0L else str(creativeId))
    // Realized revenue is boxed raw double bits, so a revenue of 0.0 is still sent as present.
    slot(if (hasRealizedRevenueUsd) boxed(realizedRevenueUsd.toRawBits()) else 0L)
    slot(if (revenuePrecision == null) 0L else str(revenuePrecision))
    slot(tok(mediatorAttemptPayload))
    // postBidAttempted is tri-state: 0 when unknown, boxed 1 or 0 when known.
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
    // Same layout as trackImpression through slot 5, then click count, creative id, mediator
    // attempt token and post-bid flag; there is no revenue or outcomes slot.
    begin(94, 10, t)
    slot(target.toLong() and 0xffffffffL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(auction)
    slot(tok(auctionPayload))
    slot(tok(bidPayload))
    // clickCount is sign-extended, not masked.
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
    // Like trackClick, with the reward amount and a required reward label in place of the click
    // count.
    begin(95, 11, t)
    slot(target.toLong() and 0xffffffffL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(auction)
    slot(tok(auctionPayload))
    slot(tok(bidPayload))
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
    // Five slots: the shared head, a required message and optional details.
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
    // The revenue blob goes through bytes; the String overload below writes the same slot through
    // str, with the same opcode and count.
    begin(97, 8, t)
    slot(target.toLong() and 0xffffffffL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(bytes(adRevenue))
    // auctionPayload and token are optional tokens and are boxed; the two attempt ids are optional
    // plain strings.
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
    // Same opcode 97 and layout as the ByteArray overload; only slot 3 differs.
    begin(97, 8, t)
    slot(target.toLong() and 0xffffffffL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    // adRevenue goes through str here instead of bytes.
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
    // All three trailing fields are required; payloadJson goes through str, not tok.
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
    // Only the target and the auction id.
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
    // items is a handle stored unchanged.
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
    // postId is masked like target, ok is 1 or 0, and errorCode is sign-extended, so a code of -1
    // stays -1L.
    begin(101, 4, t)
    slot(target.toLong() and 0xffffffffL)
    slot(postId.toLong() and 0xffffffffL)
    slot(if (ok) 1L else 0L)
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
    // configPayload is required here and written as a bare token, not boxed; endpoint is optional
    // and config is a handle.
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
    // Sends only the config payload token.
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
    // A null endpoint writes 0 rather than being skipped, so the record always has two slots.
    slot(if (endpoint == null) 0L else str(endpoint))
}

/** Writes a MetricsTrackerConfig record (opcode 105, 2 slots): config. */
fun FlatEventWriter.metricsTrackerConfig(
    t: TimeProviderService,
    target: Int,
    config: Long,
) {
    // config is a handle stored unchanged.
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
    // Nine slots; unlike trackMetricTyped, the name always goes through str and the fields are a
    // JSON string.
    begin(106, 9, t)
    slot(target.toLong() and 0xffffffffL)
    slot(str(name))
    // timestampMs is a required raw Long, separate from the optional trusted time in slot 4.
    slot(timestampMs)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    // originToken is optional and boxed around tok.
    slot(if (originToken != null) boxed(tok(originToken)) else 0L)
    slot(str(fieldsJson))
    // Both roll values are raw double bits with no presence flag.
    slot(rollGlobal.toRawBits())
    slot(rollMetric.toRawBits())
}

/** Writes a MetricsFlush record (opcode 107, 1 slot). */
fun FlatEventWriter.metricsFlush(
    t: TimeProviderService,
    target: Int,
) {
    // Target only.
    begin(107, 1, t)
    slot(target.toLong() and 0xffffffffL)
}

/** Writes a MetricsStop record (opcode 108, 1 slot). */
fun FlatEventWriter.metricsStop(
    t: TimeProviderService,
    target: Int,
) {
    // Target only, under a different opcode from metricsFlush.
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
    // tracker is masked to unsigned 32 bits like target.
    slot(tracker.toLong() and 0xffffffffL)
}

/** Writes a CollectorDetach record (opcode 110, 1 slot). */
fun FlatEventWriter.collectorDetach(
    t: TimeProviderService,
    target: Int,
) {
    // Target only.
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
    // capacity is masked, so a negative capacity arrives as a large unsigned value.
    slot(capacity.toLong() and 0xffffffffL)
}

// ---- AdUnit records --------------------------------------------------------

/** Writes an AuParseBidResponse record (opcode 112, 2 slots) with the body as a byte blob. */
fun FlatEventWriter.auParseBidResponse(
    t: TimeProviderService,
    target: Int,
    body: ByteArray,
) {
    // The body goes through bytes; the overload below writes the same slot through str, with the
    // same opcode.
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
    // Same opcode and count as the ByteArray overload, with the body as a string.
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
    // Three masked ids (target, postId and stableId), then the stable and live handles.
    begin(144, 5, t)
    slot(target.toLong() and 0xffffffffL)
    slot(postId.toLong() and 0xffffffffL)
    slot(stableId.toLong() and 0xffffffffL)
    slot(stable)
    slot(live)
}

/** 145 — track a metric. */
internal fun FlatEventWriter.trackMetricTyped(
    t: TimeProviderService,
    target: Int,
    name: String,
    timestampMs: Long,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
    originToken: String?,
    fields: ByteArray,
) {
    // Seven slots; the metric name is written as an index when known, and the custom fields as a
    // byte blob.
    begin(145, 7, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    // known metric names go as their index; others as a marked string
    slot(MetricNameCodes.known.indexOf(name).let { if (it >= 0) it.toLong() else strMarked(name) })
    slot(timestampMs) // i64
    slot(str(headerId))
    // Same trusted-time encoding as the Track* writers, written with the test turned around.
    slot(if (!hasTrustedMs) 0L else boxed(trustedMs))
    slot(if (originToken != null) boxed(tok(originToken)) else 0L) // tok
    slot(bytes(fields)) // custom-fields blob
}

/** 145 — track a metric, with the custom fields given as a string. */
internal fun FlatEventWriter.trackMetricTyped(
    t: TimeProviderService,
    target: Int,
    name: String,
    timestampMs: Long,
    headerId: String,
    trustedMs: Long,
    hasTrustedMs: Boolean,
    originToken: String?,
    fields: String,
) {
    // Same opcode and slot layout as the ByteArray overload; only the last slot differs.
    begin(145, 7, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    // If name is the first known metric name the slot holds 0, a valid index here rather than an
    // absent marker; unknown names go through strMarked.
    slot(MetricNameCodes.known.indexOf(name).let { if (it >= 0) it.toLong() else strMarked(name) })
    slot(timestampMs)
    slot(str(headerId))
    slot(if (!hasTrustedMs) 0L else boxed(trustedMs))
    slot(if (originToken != null) boxed(tok(originToken)) else 0L)
    slot(str(fields)) // custom fields as a string
}

/** 200 — build the bid request. */
internal fun FlatEventWriter.bidRequestBuild(
    t: TimeProviderService,
    target: Int,
    outcomesTarget: Int,
    outcomes: Long,
    auctionId: String,
    configPayload: String,
    stableId: Int,
    stable: Long,
    sdkLive: Long,
    adaptersId: Int,
    adapters: Long,
    depth: Long,
    depthTotal: Int,
    durationSeconds: Double,
    hashedUserId: String?,              // optStr
    userKv: Long,
    appKv: Long,
    adUnitId: String,
    format: String,
    adaptive: Long,
    orchestrationId: String?,           // optStr
    arbiterEnabled: Boolean,
    slotW: Int, hasSlotW: Boolean,
    slotH: Int, hasSlotH: Boolean,
    nefta: Long,
    localExtraJson: String?,            // optStr
    bidderSignals: Long,
    gwfFills: Long,
    skadnJson: String?,                 // optStr
    nativeTemplate: String?,            // optStr
) {
    // The largest record: 29 slots written in parameter order, with slotW and slotH each folding
    // in their has-flag.
    begin(200, 29, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    // outcomesTarget, stableId and adaptersId are masked like target, while depthTotal in slot 11
    // is sign-extended.
    slot(outcomesTarget.toLong() and 0xFFFFFFFFL)
    slot(outcomes)
    slot(str(auctionId))
    // configPayload is required and written as a bare token.
    slot(tok(configPayload))
    slot(stableId.toLong() and 0xFFFFFFFFL)
    slot(stable)
    slot(sdkLive)
    slot(adaptersId.toLong() and 0xFFFFFFFFL)
    slot(adapters)
    slot(depth)
    slot(depthTotal.toLong())
    slot(durationSeconds.toRawBits()) // f64
    slot(if (hashedUserId == null) 0L else str(hashedUserId))
    slot(userKv)
    slot(appKv)
    slot(str(adUnitId))
    slot(str(format))
    slot(adaptive)
    slot(if (orchestrationId == null) 0L else str(orchestrationId))
    slot(if (arbiterEnabled) 1L else 0L)
    // Slot width and height are boxed when present, so a size of 0 is still sent as present.
    slot(if (!hasSlotW) 0L else boxed(slotW.toLong()))
    slot(if (!hasSlotH) 0L else boxed(slotH.toLong()))
    // nefta, bidderSignals and gwfFills are handles stored unchanged.
    slot(nefta)
    slot(if (localExtraJson == null) 0L else str(localExtraJson))
    slot(bidderSignals)
    slot(gwfFills)
    slot(if (skadnJson == null) 0L else str(skadnJson))
    slot(if (nativeTemplate == null) 0L else str(nativeTemplate))
}

/** 201 — build the arbiter request. */
internal fun FlatEventWriter.arbiterRequestBuild(
    t: TimeProviderService,
    target: Int,
    id: String,
    orchestrationId: String?,           // optStr
    configPayload: String,
    stableId: Int,
    stable: Long,
    sdkLive: Long,
    bids: Long,
) {
    // Eight slots; shares the stableId, stable and sdkLive trio with bidRequestBuild and ends with
    // the bids handle.
    begin(201, 8, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(id))
    slot(if (orchestrationId == null) 0L else str(orchestrationId))
    slot(tok(configPayload))
    slot(stableId.toLong() and 0xFFFFFFFFL)
    slot(stable)
    slot(sdkLive)
    slot(bids)
}

/** 202 — parse the arbiter response. */
internal fun FlatEventWriter.arbiterResponseParse(t: TimeProviderService, target: Int, body: ByteArray) {
    // Same two-slot shape as auParseBidResponse under the arbiter opcode; the overload below
    // writes the body through str.
    begin(202, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(bytes(body))  // raw response bytes
}

/** 202 — parse the arbiter response, with the body given as a string. */
internal fun FlatEventWriter.arbiterResponseParse(t: TimeProviderService, target: Int, body: String) {
    // String form of the same record.
    begin(202, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(body))
}

/** 239 — Token-echo probe. */
internal fun FlatEventWriter.wireProbeTokEcho(t: TimeProviderService, target: Int, token: String) {
    begin(239, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    // The token is written bare through tok, not boxed.
    slot(tok(token))
}

/** 256 — gather privacy signals. */
internal fun FlatEventWriter.privacySignals(
    t: TimeProviderService,
    target: Int,
    tcString: String?,                  // optStr
    gdprAppliesRaw: String?,            // optStr
    usp: String?,                       // optStr
    gppString: String?,                 // optStr
    gppSidRaw: String?,                 // optStr
    manualHasUserConsent: Boolean,
    hasManualHasUserConsent: Boolean,
    manualDoNotSell: Boolean,
    hasManualDoNotSell: Boolean,
) {
    // Five optional raw strings are stored as given, with no parsing here, followed by two
    // tri-state manual flags.
    begin(256, 8, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(if (tcString == null) 0L else str(tcString))
    slot(if (gdprAppliesRaw == null) 0L else str(gdprAppliesRaw))
    slot(if (usp == null) 0L else str(usp))
    slot(if (gppString == null) 0L else str(gppString))
    slot(if (gppSidRaw == null) 0L else str(gppSidRaw))
    // Each manual flag writes 0 when its has-flag is false and boxed 1 or 0 otherwise, so an
    // explicit false differs from no setting.
    slot(if (!hasManualHasUserConsent) 0L else boxed(if (manualHasUserConsent) 1L else 0L))
    slot(if (!hasManualDoNotSell) 0L else boxed(if (manualDoNotSell) 1L else 0L))
}

/** 288 — the result of one HTTP attempt. */
internal fun FlatEventWriter.httpAttemptResult(
    t: TimeProviderService,
    target: Int,
    requestId: Int,
    kind: HttpKind,
    attempt: Int,
    maxRetries: Int,
    status: Int,
    hasStatus: Boolean,
    transportRetryable: Boolean,
    timedOut: Boolean,
    retryAfterRaw: String?,
) {
    // Nine slots describing one attempt; nothing here compares attempt with maxRetries.
    begin(288, 9, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    // requestId is masked like target; attempt and maxRetries below are sign-extended.
    slot(requestId.toLong() and 0xFFFFFFFFL)
    slot(kind.ordinal.toLong())
    slot(attempt.toLong())
    slot(maxRetries.toLong())
    // status is boxed when present, so a status of 0 differs from no status.
    slot(if (!hasStatus) 0L else boxed(status.toLong()))
    slot(if (transportRetryable) 1L else 0L)
    // The test is turned around, but the result is the same: 1 when timed out, 0 otherwise.
    slot(if (!timedOut) 0L else 1L)
    // The raw retry-after text is stored as given, or 0 when null.
    slot(if (retryAfterRaw != null) str(retryAfterRaw) else 0L)
}

/** 289 — InitLadder: the ladder began. */
internal fun FlatEventWriter.initLadderStart(t: TimeProviderService, target: Int, quarantined: Boolean) {
    // Two slots: target and the quarantined flag.
    begin(289, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(if (quarantined) 1L else 0L)
}

/** 290 — InitLadder: probe verdict. */
internal fun FlatEventWriter.initProbeVerdict(
    t: TimeProviderService,
    target: Int,
    filtered: Boolean,
    suspect: Boolean,
    skipRescue: Boolean,
) {
    // Three independent flags after target.
    begin(290, 4, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(if (filtered) 1L else 0L)
    slot(if (suspect) 1L else 0L)
    slot(if (skipRescue) 1L else 0L)
}

/** 291 — InitLadder: one rung's result (ok / authoritative / transport / status?). */
internal fun FlatEventWriter.initRungResult(
    t: TimeProviderService,
    target: Int,
    rung: InitRung,
    ok: Boolean,
    authoritative: Boolean,
    transport: Boolean,
    status: Int,
    hasStatus: Boolean,
) {
    begin(291, 6, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    // rung is an ordinal in the order of initRungValues; status is boxed only when hasStatus is
    // set.
    slot(rung.ordinal.toLong())
    slot(if (ok) 1L else 0L)
    slot(if (authoritative) 1L else 0L)
    slot(if (transport) 1L else 0L)
    slot(if (hasStatus) boxed(status.toLong()) else 0L)
}

/** 292 — waterfall readiness. */
internal fun FlatEventWriter.waterfallReadiness(
    t: TimeProviderService,
    target: Int,
    ready: Boolean,
    revision: String?,
    generation: Long,
) {
    // revision is optional and generation is a raw Long stored unchanged.
    begin(292, 4, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(if (ready) 1L else 0L)
    slot(if (revision == null) 0L else str(revision))
    slot(generation)
}

/** 293 — waterfall invalidate. */
internal fun FlatEventWriter.waterfallInvalidate(t: TimeProviderService, target: Int) {
    // Target only.
    begin(293, 1, t)
    slot(target.toLong() and 0xFFFFFFFFL)
}

/** 294 — waterfall permit ask. */
internal fun FlatEventWriter.waterfallPermitAsk(t: TimeProviderService, target: Int, auctionId: String, bidIndex: Int, selectedRevision: String) {
    // selectedRevision is required here, unlike the optional revision in waterfallReadiness.
    begin(294, 4, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(auctionId))
    slot(bidIndex.toLong() and 0xFFFFFFFFL)
    slot(str(selectedRevision))
}

/** 295 — waterfall commit ask. */
internal fun FlatEventWriter.waterfallCommitAsk(t: TimeProviderService, target: Int, permitId: Int) {
    begin(295, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    // permitId is masked like target.
    slot(permitId.toLong() and 0xFFFFFFFFL)
}

/** 296 — policy: pin mediators. */
internal fun FlatEventWriter.policyPinMediators(t: TimeProviderService, target: Int, names: Long) {
    begin(296, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    // names is a handle stored unchanged.
    slot(names)
}

/** 297 — policy: query the exclusion list. */
internal fun FlatEventWriter.policyExclusionQuery(t: TimeProviderService, target: Int) {
    // Target only; the ask variant below adds the bidder codes handle.
    begin(297, 1, t)
    slot(target.toLong() and 0xFFFFFFFFL)
}

/** 298 — policy: ask about exclusion of the given bidder codes. */
internal fun FlatEventWriter.policyExclusionAsk(t: TimeProviderService, target: Int, bidderCodes: Long) {
    begin(298, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    // bidderCodes is a handle stored unchanged.
    slot(bidderCodes)
}

/** 352 — native ad: register. */
internal fun FlatEventWriter.natRegister(t: TimeProviderService, target: Int, adUnitId: String) {
    // Two slots: target and the ad unit id.
    begin(352, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(adUnitId))
}

/** 353 — native ad: loaded. */
internal fun FlatEventWriter.natLoaded(
    t: TimeProviderService,
    target: Int,
    loadId: Int,
    fillId: Int,
    bidReceivedElapsedMs: Long,
    hasBidReceivedElapsedMs: Boolean,
    ttlMs: Long,
    hasTtlMs: Boolean,
    cloudxOrigin: Boolean,
) {
    // loadId and fillId are masked; the bid time and TTL are boxed when present, so 0 stays
    // distinct from absent.
    begin(353, 6, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(loadId.toLong() and 0xFFFFFFFFL)
    slot(fillId.toLong() and 0xFFFFFFFFL)
    slot(if (hasBidReceivedElapsedMs) boxed(bidReceivedElapsedMs) else 0L)
    slot(if (hasTtlMs) boxed(ttlMs) else 0L)
    slot(if (cloudxOrigin) 1L else 0L)
}

/** 354 — native ad: publisher load. */
internal fun FlatEventWriter.natPublisherLoad(t: TimeProviderService, target: Int) {
    // Target only.
    begin(354, 1, t)
    slot(target.toLong() and 0xFFFFFFFFL)
}

/** 355 — native ad: impression. */
internal fun FlatEventWriter.natImpression(t: TimeProviderService, target: Int, fillId: Int) {
    // natImpression and natClosed share one layout, target and masked fill id, and differ only in
    // opcode.
    begin(355, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(fillId.toLong() and 0xFFFFFFFFL)
}

/** 356 — native ad: closed. */
internal fun FlatEventWriter.natClosed(t: TimeProviderService, target: Int, fillId: Int) {
    begin(356, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(fillId.toLong() and 0xFFFFFFFFL)
}

// Wire-encoding extension functions on FlatEventWriter. Each function writes one event: it begins
// the event with its id, field count and timestamp, then adds one slot per field. Optional values
// are written as 0 when absent, otherwise as a string, boxed or plain slot value.

//  natprobe (357-360)
fun FlatEventWriter.natPartnerExpired(t: TimeProviderService, target: Int, fillId: Int) {
    // Same layout as natImpression, under opcode 357.
    begin(357, 2, t)
    slot((target).toLong() and 0xffffffffL)
    slot((fillId).toLong() and 0xffffffffL)
}

fun FlatEventWriter.natPostLoadError(t: TimeProviderService, target: Int, fillId: Int, error: Long) {
    begin(358, 3, t)
    slot((target).toLong() and 0xffffffffL)
    slot((fillId).toLong() and 0xffffffffL)
    // error is a handle stored unchanged.
    slot((error))
}

fun FlatEventWriter.natDestroy(t: TimeProviderService, target: Int) {
    // Target only.
    begin(359, 1, t)
    slot((target).toLong() and 0xffffffffL)
}

fun FlatEventWriter.natForeground(t: TimeProviderService, target: Int, foreground: Boolean) {
    begin(360, 2, t)
    slot((target).toLong() and 0xffffffffL)
    // foreground is 1 or 0.
    slot((if (foreground) 1L else 0L))
}

//  orchestration (416-427)
internal fun FlatEventWriter.orchRegister(
    t: TimeProviderService,
    target: Int,
    adUnitId: String,
    adType: AdType,
    outcomesTarget: Int,
    adUnitName: String?,
) {
    // adType is a bare ordinal here, not boxed; adUnitName is optional.
    begin(416, 5, t)
    slot((target).toLong() and 0xffffffffL)
    slot(str(adUnitId))
    slot((adType).ordinal.toLong())
    slot((outcomesTarget).toLong() and 0xffffffffL)
    slot(if (adUnitName == null) 0L else str(adUnitName))
}

fun FlatEventWriter.orchLoad(t: TimeProviderService, target: Int, loadId: Int, snapshotError: Long) {
    begin(417, 3, t)
    slot((target).toLong() and 0xffffffffL)
    slot((loadId).toLong() and 0xffffffffL)
    // snapshotError is a Long stored unchanged with no absent marker.
    slot((snapshotError))
}

/**
 * orchMediatorCreated through orchMediatorLoadFailed key each record by a masked attemptId after
 * target.
 */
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
    // Seven slots; revenueUsd is boxed raw bits only when hasRevenueUsd is set, and ready and
    // expired are plain flags.
    begin(420, 7, t)
    slot((target).toLong() and 0xffffffffL)
    slot((attemptId).toLong() and 0xffffffffL)
    slot(if (networkName == null) 0L else str(networkName))
    slot(if (!hasRevenueUsd) 0L else boxed(revenueUsd.toRawBits()))
    slot(if (revenuePrecision == null) 0L else str(revenuePrecision))
    slot((if (ready) 1L else 0L))
    slot((if (expired) 1L else 0L))
}

/**
 * Same layout as orchMediatorCreateFailed, under opcode 421.
 */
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
    // Ten slots; price and deadline are boxed when present, while error and telemetry are handles
    // stored unchanged.
    begin(422, 10, t)
    slot((target).toLong() and 0xffffffffL)
    slot((attemptId).toLong() and 0xffffffffL)
    slot((if (ok) 1L else 0L))
    slot(if (!hasPriceUsd) 0L else boxed(priceUsd.toRawBits()))
    slot(if (bidderWire == null) 0L else str(bidderWire))
    slot((error))
    slot(if (revenuePrecision == null) 0L else str(revenuePrecision))
    slot((if (ready) 1L else 0L))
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
    // A null bidId writes 0, otherwise its str result, the same outcome as the if-null form used
    // elsewhere.
    slot(bidId?.let { str(it) } ?: 0L)
}

fun FlatEventWriter.orchHandoff(t: TimeProviderService, target: Int, loadId: Int, accepted: Boolean) {
    begin(424, 3, t)
    slot((target).toLong() and 0xffffffffL)
    slot((loadId).toLong() and 0xffffffffL)
    // accepted is 1 or 0.
    slot((if (accepted) 1L else 0L))
}

/**
 * Target and masked loadId.
 */
fun FlatEventWriter.orchCancel(t: TimeProviderService, target: Int, loadId: Int) {
    begin(425, 2, t)
    slot((target).toLong() and 0xffffffffL)
    slot((loadId).toLong() and 0xffffffffL)
}

/**
 * Target only.
 */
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
    // ready and expired are independent plain flags.
    begin(427, 4, t)
    slot((target).toLong() and 0xffffffffL)
    slot((attemptId).toLong() and 0xffffffffL)
    slot((if (ready) 1L else 0L))
    slot((if (expired) 1L else 0L))
}

//  adv_facade (544-560)
internal fun FlatEventWriter.advRegister(
    t: TimeProviderService,
    target: Int,
    adUnitId: String,
    adType: AdType,
    coordinator: Int,
    outcomesTarget: Int,
    allowFillTransfer: Boolean,
) {
    // coordinator and outcomesTarget are masked like target; adType is a bare ordinal.
    begin(544, 6, t)
    slot((target).toLong() and 0xffffffffL)
    slot(str(adUnitId))
    slot((adType).ordinal.toLong())
    slot((coordinator).toLong() and 0xffffffffL)
    slot((outcomesTarget).toLong() and 0xffffffffL)
    slot((if (allowFillTransfer) 1L else 0L))
}

/**
 * advPublisherLoad, advStartAutoRefresh and advStopAutoRefresh carry target only and differ in
 * opcode.
 */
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
    // visible is 1 or 0.
    slot((if (visible) 1L else 0L))
}

/**
 * ok is a plain flag; wrapperId is masked, and error is a handle stored whatever ok is.
 */
fun FlatEventWriter.advLoadFinished(t: TimeProviderService, target: Int, loadId: Int, ok: Boolean, wrapperId: Int, error: Long) {
    begin(549, 5, t)
    slot((target).toLong() and 0xffffffffL)
    slot((loadId).toLong() and 0xffffffffL)
    slot((if (ok) 1L else 0L))
    slot((wrapperId).toLong() and 0xffffffffL)
    slot((error))
}

/**
 * Target and masked wrapperId.
 */
fun FlatEventWriter.advImpression(t: TimeProviderService, target: Int, wrapperId: Int) {
    begin(550, 2, t)
    slot((target).toLong() and 0xffffffffL)
    slot((wrapperId).toLong() and 0xffffffffL)
}

fun FlatEventWriter.advPostLoadError(t: TimeProviderService, target: Int, wrapperId: Int, error: Long) {
    begin(551, 3, t)
    slot((target).toLong() and 0xffffffffL)
    slot((wrapperId).toLong() and 0xffffffffL)
    // error is a handle stored unchanged.
    slot((error))
}

fun FlatEventWriter.advInlineVideo(t: TimeProviderService, target: Int, wrapperId: Int, active: Boolean) {
    begin(552, 3, t)
    slot((target).toLong() and 0xffffffffL)
    slot((wrapperId).toLong() and 0xffffffffL)
    // active is 1 or 0.
    slot((if (active) 1L else 0L))
}

/**
 * Same layout as advImpression, under opcode 553.
 */
fun FlatEventWriter.advQualityBlocked(t: TimeProviderService, target: Int, wrapperId: Int) {
    begin(553, 2, t)
    slot((target).toLong() and 0xffffffffL)
    slot((wrapperId).toLong() and 0xffffffffL)
}

/**
 * Target only.
 */
fun FlatEventWriter.advDestroy(t: TimeProviderService, target: Int) {
    begin(554, 1, t)
    slot((target).toLong() and 0xffffffffL)
}

/**
 * Two masked ids after target: loadId, then wrapperId.
 */
fun FlatEventWriter.advOptimisticFill(t: TimeProviderService, target: Int, loadId: Int, wrapperId: Int) {
    begin(555, 3, t)
    slot((target).toLong() and 0xffffffffL)
    slot((loadId).toLong() and 0xffffffffL)
    slot((wrapperId).toLong() and 0xffffffffL)
}

/**
 * ok and qualityBlocked are independent flags.
 */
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
    // Eight slots, none optional.
    begin(557, 8, t)
    slot((target).toLong() and 0xffffffffL)
    // refreshMs is stored unchanged; autoRefreshDisabled is sent as its own flag, separate from
    // the interval.
    slot((refreshMs))
    slot((if (autoRefreshDisabled) 1L else 0L))
    // maxConcurrent is sign-extended, not masked.
    slot((maxConcurrent).toLong())
    slot((if (optimisticEnabled) 1L else 0L))
    slot((if (orchestrated) 1L else 0L))
    slot((if (allowFillTransfer) 1L else 0L))
    slot((if (reportsLoadStarts) 1L else 0L))
}

/**
 * Target and masked loadId.
 */
fun FlatEventWriter.advLoadStarted(t: TimeProviderService, target: Int, loadId: Int) {
    begin(558, 2, t)
    slot((target).toLong() and 0xffffffffL)
    slot((loadId).toLong() and 0xffffffffL)
}

/**
 * Target and masked wrapperId.
 */
fun FlatEventWriter.advAdoptRejected(t: TimeProviderService, target: Int, wrapperId: Int) {
    begin(559, 2, t)
    slot((target).toLong() and 0xffffffffL)
    slot((wrapperId).toLong() and 0xffffffffL)
}

fun FlatEventWriter.advShellLoad(t: TimeProviderService, target: Int, publisher: Boolean) {
    begin(560, 2, t)
    slot((target).toLong() and 0xffffffffL)
    // publisher is 1 or 0.
    slot((if (publisher) 1L else 0L))
}

// Reserves n slots, fills each with item(i) and returns the resulting list value.
fun FlatEventWriter.slots(n: Int, item: (Int) -> Long): Long {
    // Reserves all n slots before any item is produced, then calls item once per index from 0 to
    // n-1; slots(3) { it * 10L } writes 0, 10 and 20.
    val lst = reserve(n)
    for (i in 0 until n) patch(lst, i, item(i))
    // Closes the block with list rather than rec, so the handle is a list value; with n = 0 the
    // loop never runs and list is called with a count of 0.
    return list(lst, n)
}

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
    // Seven slots; stage and format match auFailure, but errorCode comes before latencyMs here,
    // the reverse of auFailure's order, and there is no age field.
    begin(122, 7, t); slot(target.toLong() and 0xffffffffL); slot(str(bidder)); slot(stage.ordinal.toLong()); slot(errorCode.toLong()); slot(latencyMs); slot(if (hasTimeoutMs) boxed(timeoutMs) else 0L); slot(str(format))
}

fun FlatEventWriter.auOutcomesQuery(t: TimeProviderService, target: Int) {
    // Target only.
    begin(123, 1, t); slot(target.toLong() and 0xffffffffL)
}

fun FlatEventWriter.latchChanged(t: TimeProviderService, latch: Long) {
    // No target slot; the latch handle is the only value.
    begin(1, 1, t); slot(latch)
}

fun FlatEventWriter.appLifecycle(t: TimeProviderService, started: Boolean) {
    // No target slot; started is 1 or 0.
    begin(2, 1, t); slot(if (started) 1L else 0L)
}

fun FlatEventWriter.timerFired(t: TimeProviderService, target: Int, timerId: Int) {
    // timerId is masked like target.
    begin(3, 2, t); slot(target.toLong() and 0xffffffffL); slot(timerId.toLong() and 0xffffffffL)
}

fun FlatEventWriter.debugPanic(t: TimeProviderService) {
    // Zero slots: begin alone makes the record.
    begin(4, 0, t)
}

fun FlatEventWriter.coordRegister(t: TimeProviderService, target: Int, adUnitId: String) {
    // The coordinator records use opcodes 16 to 27, then 32 and 33.
    begin(16, 2, t); slot(target.toLong() and 0xffffffffL); slot(str(adUnitId))
}

fun FlatEventWriter.coordTryBeginLoad(t: TimeProviderService, target: Int, maxConcurrent: Int) {
    // maxConcurrent is sign-extended.
    begin(17, 2, t); slot(target.toLong() and 0xffffffffL); slot(maxConcurrent.toLong())
}

fun FlatEventWriter.coordBeginLoad(t: TimeProviderService, target: Int) {
    begin(18, 1, t); slot(target.toLong() and 0xffffffffL)
}

fun FlatEventWriter.coordFinishLoad(t: TimeProviderService, target: Int, tokenId: Int) {
    // tokenId is masked like target.
    begin(19, 2, t); slot(target.toLong() and 0xffffffffL); slot(tokenId.toLong() and 0xffffffffL)
}

fun FlatEventWriter.coordDeposit(t: TimeProviderService, target: Int, fill: Long, cacheEnabled: Boolean, wrapperDestroyed: Boolean, wrapperTransferable: Boolean) {
    // fill is a handle; the three wrapper flags are plain 1 or 0, the same trio as in
    // coordPreloadOutcome and fsDestroy.
    begin(20, 5, t); slot(target.toLong() and 0xffffffffL); slot(fill); slot(if (cacheEnabled) 1L else 0L); slot(if (wrapperDestroyed) 1L else 0L); slot(if (wrapperTransferable) 1L else 0L)
}

internal fun FlatEventWriter.coordAdopt(t: TimeProviderService, target: Int, adType: AdType) {
    // adType is a bare ordinal.
    begin(21, 2, t); slot(target.toLong() and 0xffffffffL); slot(adType.ordinal.toLong())
}

fun FlatEventWriter.coordFlush(t: TimeProviderService, target: Int, reason: DestroyReason) {
    // reason is an ordinal in the order of destroyReasonValues.
    begin(22, 2, t); slot(target.toLong() and 0xffffffffL); slot(reason.ordinal.toLong())
}

fun FlatEventWriter.coordImpression(t: TimeProviderService, target: Int, networkName: String, preload: Long, hasLoader: Boolean) {
    // preload is a handle, and networkName is required.
    begin(23, 4, t); slot(target.toLong() and 0xffffffffL); slot(str(networkName)); slot(preload); slot(if (hasLoader) 1L else 0L)
}

fun FlatEventWriter.coordPreloadOutcome(t: TimeProviderService, target: Int, runId: Int, result: PreloadResult, fill: Long, cacheEnabled: Boolean, wrapperDestroyed: Boolean, wrapperTransferable: Boolean) {
    // Seven slots: masked runId, result ordinal, fill handle and the three wrapper flags.
    begin(24, 7, t); slot(target.toLong() and 0xffffffffL); slot(runId.toLong() and 0xffffffffL); slot(result.ordinal.toLong()); slot(fill); slot(if (cacheEnabled) 1L else 0L); slot(if (wrapperDestroyed) 1L else 0L); slot(if (wrapperTransferable) 1L else 0L)
}

fun FlatEventWriter.coordPublisherLoadSuccess(t: TimeProviderService, target: Int) {
    begin(25, 1, t); slot(target.toLong() and 0xffffffffL)
}

fun FlatEventWriter.coordDebitPreloadCommit(t: TimeProviderService, target: Int, fillId: Int, isPreload: Boolean) {
    // fillId is masked and isPreload is 1 or 0.
    begin(26, 3, t); slot(target.toLong() and 0xffffffffL); slot(fillId.toLong() and 0xffffffffL); slot(if (isPreload) 1L else 0L)
}

fun FlatEventWriter.coordQuery(t: TimeProviderService, target: Int) {
    begin(27, 1, t); slot(target.toLong() and 0xffffffffL)
}

fun FlatEventWriter.coordExpire(t: TimeProviderService, target: Int, fillId: Int) {
    // Opcode 32 follows 27 in the coordinator group.
    begin(32, 2, t); slot(target.toLong() and 0xffffffffL); slot(fillId.toLong() and 0xffffffffL)
}

fun FlatEventWriter.coordInFlightOutcome(t: TimeProviderService, target: Int, fillId: Int, outcome: InFlightOutcome) {
    // outcome is an ordinal in the order of inFlightOutcomeValues.
    begin(33, 3, t); slot(target.toLong() and 0xffffffffL); slot(fillId.toLong() and 0xffffffffL); slot(outcome.ordinal.toLong())
}

internal fun FlatEventWriter.fsRegister(t: TimeProviderService, target: Int, adUnitId: String, adType: AdType?, coordinator: Int, outcomesTarget: Int) {
    // adType is optional here and boxed, so ordinal 0 is not taken for a missing type; coordinator
    // and outcomesTarget are masked.
    begin(48, 5, t); slot(target.toLong() and 0xffffffffL); slot(str(adUnitId)); slot(if (adType == null) 0L else boxed(adType.ordinal.toLong())); slot(coordinator.toLong() and 0xffffffffL); slot(outcomesTarget.toLong() and 0xffffffffL)
}

fun FlatEventWriter.fsLoad(t: TimeProviderService, target: Int, facts: Long) {
    // facts is a handle stored unchanged.
    begin(49, 2, t); slot(target.toLong() and 0xffffffffL); slot(facts)
}

fun FlatEventWriter.fsLoadCompleted(t: TimeProviderService, target: Int, loadId: Int, ok: Boolean, expired: Boolean, telemetry: Long, bidderWire: String?, notReady: Boolean, hasNotReady: Boolean, externalMediator: Boolean, hasExternalMediator: Boolean) {
    // Eight slots; notReady and externalMediator are tri-state (0 when unknown, boxed 1 or 0 when
    // known), while ok and expired are plain flags.
    begin(50, 8, t); slot(target.toLong() and 0xffffffffL); slot(loadId.toLong() and 0xffffffffL); slot(if (ok) 1L else 0L); slot(if (expired) 1L else 0L); slot(telemetry); slot(if (bidderWire == null) 0L else str(bidderWire)); slot(if (hasNotReady) boxed(if (notReady) 1L else 0L) else 0L); slot(if (hasExternalMediator) boxed(if (externalMediator) 1L else 0L) else 0L)
}

fun FlatEventWriter.fsLoadJobDone(t: TimeProviderService, target: Int, loadId: Int) {
    begin(51, 2, t); slot(target.toLong() and 0xffffffffL); slot(loadId.toLong() and 0xffffffffL)
}

fun FlatEventWriter.fsShow(t: TimeProviderService, target: Int, loadedExpired: Boolean) {
    // loadedExpired is 1 or 0.
    begin(52, 2, t); slot(target.toLong() and 0xffffffffL); slot(if (loadedExpired) 1L else 0L)
}

fun FlatEventWriter.fsShowCalled(t: TimeProviderService, target: Int, showId: Int, showTimeoutMs: Long) {
    // showId is masked and showTimeoutMs is stored unchanged.
    begin(53, 3, t); slot(target.toLong() and 0xffffffffL); slot(showId.toLong() and 0xffffffffL); slot(showTimeoutMs)
}

fun FlatEventWriter.fsAdapterEvent(t: TimeProviderService, target: Int, showId: Int, kind: FsEventKind, error: Long, networkName: String, hasDeadline: Boolean, didFireImpression: Boolean, preload: Long, hasLoader: Boolean) {
    // Nine slots; kind is an ordinal in the order of fsEventKindValues, and networkName is
    // required even when an error is passed.
    begin(54, 9, t); slot(target.toLong() and 0xffffffffL); slot(showId.toLong() and 0xffffffffL); slot(kind.ordinal.toLong()); slot(error); slot(str(networkName)); slot(if (hasDeadline) 1L else 0L); slot(if (didFireImpression) 1L else 0L); slot(preload); slot(if (hasLoader) 1L else 0L)
}

fun FlatEventWriter.fsShowThrew(t: TimeProviderService, target: Int, showId: Int, error: Long) {
    // error is a handle stored unchanged.
    begin(55, 3, t); slot(target.toLong() and 0xffffffffL); slot(showId.toLong() and 0xffffffffL); slot(error)
}

fun FlatEventWriter.fsShowJobDone(t: TimeProviderService, target: Int, showId: Int) {
    begin(56, 2, t); slot(target.toLong() and 0xffffffffL); slot(showId.toLong() and 0xffffffffL)
}

fun FlatEventWriter.fsDrainFired(t: TimeProviderService, target: Int, facts: Long) {
    // facts is a handle, as in fsLoad.
    begin(57, 2, t); slot(target.toLong() and 0xffffffffL); slot(facts)
}

fun FlatEventWriter.fsRevoke(t: TimeProviderService, target: Int, matchesCurrent: Boolean, facts: Long) {
    // matchesCurrent is 1 or 0 and comes before the facts handle.
    begin(58, 3, t); slot(target.toLong() and 0xffffffffL); slot(if (matchesCurrent) 1L else 0L); slot(facts)
}

fun FlatEventWriter.fsDestroy(t: TimeProviderService, target: Int, loadedExpired: Boolean, didFireImpression: Boolean, deposit: Long, cacheEnabled: Boolean, wrapperDestroyed: Boolean, wrapperTransferable: Boolean) {
    // deposit is a handle placed between the two show flags and the three wrapper flags.
    begin(59, 7, t); slot(target.toLong() and 0xffffffffL); slot(if (loadedExpired) 1L else 0L); slot(if (didFireImpression) 1L else 0L); slot(deposit); slot(if (cacheEnabled) 1L else 0L); slot(if (wrapperDestroyed) 1L else 0L); slot(if (wrapperTransferable) 1L else 0L)
}

fun FlatEventWriter.fsShellRoutesPlans(t: TimeProviderService, target: Int) {
    // Target only.
    begin(60, 1, t); slot(target.toLong() and 0xffffffffL)
}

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
    // configPayload is a bare token; endpoints and oncePerAuction are handles, maxRetries is
    // sign-extended, and the delay and byte limits are Longs stored unchanged.
    begin(80, 7, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(tok(configPayload))
    slot(endpoints)
    slot(oncePerAuction)
    slot(maxRetries.toLong())
    slot(retryBaseDelayMs)
    slot(maxPendingBytes)
}

fun FlatEventWriter.eventTrackerPayload(t: TimeProviderService, target: Int, configPayload: String) {
    // Only the config payload token.
    begin(81, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(tok(configPayload))
}

fun FlatEventWriter.eventTrackerEndpoints(t: TimeProviderService, target: Int, endpoints: Long) {
    // endpoints is a handle stored unchanged.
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
    // The same config fields as eventTrackerRegister, without the payload and endpoints.
    begin(83, 5, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(oncePerAuction)
    slot(maxRetries.toLong())
    slot(retryBaseDelayMs)
    slot(maxPendingBytes)
}

fun FlatEventWriter.trustedClockSync(t: TimeProviderService, serverMs: Long, elapsedAtSyncMs: Long) {
    // No target slot; the server time and the elapsed time at sync are stored unchanged.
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
    // Three slots: the shared Track* head only.
    begin(85, 3, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(headerId))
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
    // The head, then the auction handle and the auction payload and mediator attempt tokens; there
    // is no bid payload.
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
    // Like trackBidReq, with the bid payload token added before the mediator attempt.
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
    // Ten slots; loss is an ordinal in the order of telemetryLossValues.
    begin(88, 10, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(auction)
    slot(tok(auctionPayload))
    slot(tok(bidPayload))
    slot(loss.ordinal.toLong())
    // The error code is boxed only when hasErrorCode is set, so a code of 0 is still sent.
    slot(if (hasErrorCode) boxed(errorCode.toLong()) else 0L)
    // A null message writes 0, the same result as the if-null form.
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
    // orchestrationId, adUnitId and adUnitType are required strings; adUnitName and configPayload
    // are optional.
    begin(89, 8, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(str(orchestrationId))
    slot(str(adUnitId))
    slot(str(adUnitType))
    slot(adUnitName?.let { str(it) } ?: 0L)
    // configPayload is boxed around tok when present.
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
    // Seventeen slots; every optional number is boxed when present, so a zero price, floor, code
    // or index can be told apart from the 0 that marks absence.
    begin(90, 17, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(auction)
    slot(tok(auctionPayload))
    slot(tok(bidPayload))
    slot(durationMs)
    // Price and floor are boxed raw double bits; 0.0 has raw bits 0, which is why the boxing is
    // needed.
    slot(if (hasPriceUsd) boxed(priceUsd.toRawBits()) else 0L)
    slot(revenuePrecision?.let { str(it) } ?: 0L)
    slot(if (hasFloorUsd) boxed(floorUsd.toRawBits()) else 0L)
    slot(if (hasErrorCode) boxed(errorCode.toLong()) else 0L)
    slot(errorMessage?.let { str(it) } ?: 0L)
    slot(tok(mediatorAttemptPayload))
    // The three load-group values are independent: any of them can be present without the others.
    slot(if (hasLoadGroupIndex) boxed(loadGroupIndex.toLong()) else 0L)
    slot(if (hasLoadGroupEntryIndex) boxed(loadGroupEntryIndex.toLong()) else 0L)
    slot(if (hasLoadGroupSize) boxed(loadGroupSize.toLong()) else 0L)
    // isPostBid is tri-state, written with the test turned around.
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
    // Eleven slots; durationMs is stored unchanged and summary is a handle.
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
    // postBidAttempted is tri-state; priceUsd after it is boxed raw bits when present.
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
    // Thirteen slots; unlike trackOrchestratorSelection there is no auction handle or payload
    // token, and errorCode and errorMessage are required.
    begin(92, 13, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(headerId))
    slot(if (hasTrustedMs) boxed(trustedMs) else 0L)
    slot(str(orchestrationId))
    slot(str(adUnitId))
    slot(str(adUnitType))
    slot(adUnitName?.let { str(it) } ?: 0L)
    // errorCode is sign-extended and written without a presence flag.
    slot(errorCode.toLong())
    slot(str(errorMessage))
    slot(durationMs)
    slot(configPayload?.let { boxed(tok(it)) } ?: 0L)
    slot(summary)
    slot(if (!hasPostBidAttempted) 0L else boxed(if (postBidAttempted) 1L else 0L))
}
