package io.cloudx.sdk.internal.rustcore.wire

/**
 * Enums are written by ordinal, so reordering or inserting constants changes the values already on
 * the wire. These arrays are cached because values() allocates a new copy on each call.
 */
internal val AuOutcomeValues = AuOutcome.values()

internal val AuStageValues = AuStage.values()

internal val AreaValues = Area.values()

internal val ModeValues = Mode.values()

internal val AdTypeValues = AdType.values()

internal val FillSourceValues = FillSource.values()

internal val DestroyReasonValues = DestroyReason.values()

internal val ExpirySourceValues = ExpirySource.values()

internal val PreloadResultValues = PreloadResult.values()

internal val InFlightOutcomeValues = InFlightOutcome.values()

internal val CacheMetricKindValues = CacheMetricKind.values()

internal val FsEventKindValues = FsEventKind.values()

internal val TelemetryLossValues = TelemetryLoss.values()

internal val TelemetryOutcomeValues = TelemetryOutcome.values()

internal val AdmSourceValues = AdmSource.values()

internal val ExtraKindValues = ExtraKind.values()

internal val ArbKindValues = ArbKind.values()

internal val PrivacySourceValues = PrivacySource.values()

internal val HttpKindValues = HttpKind.values()

internal val InitRungValues = InitRung.values()

internal val NatTerminalValues = NatTerminal.values()

internal val OrchOriginValues = OrchOrigin.values()

internal val OrchReleaseValues = OrchRelease.values()

internal val AdvLoadKindValues = AdvLoadKind.values()

internal val AdvReleaseValues = AdvRelease.values()

internal val AdvRejectValues = AdvReject.values()

internal val AdvMetricKindValues = AdvMetricKind.values()

internal val AdvPauseReasonValues = AdvPauseReason.values()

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
        // The count passed to reserve must equal the one passed to rec, and every slot from 0 to 9
        // is patched. The slot index is the field's position.
        val s = reserve(10)
        patch(s, 0, str(networkWire))
        patch(s, 1, str(networkName))
        patch(s, 2, str(networkLabel))
        // Booleans are written as 1 or 0.
        patch(s, 3, (if (isWaterfall) 1u else 0u).toLong())
        patch(s, 4, tok(bidPayload))
        patch(s, 5, (if (invalidWaterfallSelection) 1u else 0u).toLong())
        patch(s, 6, if (waterfallAdUnitId == null) 0L else str(waterfallAdUnitId))
        patch(s, 7, if (waterfallFormat == null) 0L else str(waterfallFormat))
        patch(s, 8, if (waterfallRevision == null) 0L else str(waterfallRevision))
        patch(s, 9, winnerCtx)
        return rec(s, 10)
    }

internal fun FlatEventWriter.auErr(
  storedBid: Int,
  hasStoredBid: Boolean,
  info: Long,
  cause: String?,
): Long {
        val s = reserve(3)
        // Boxed so a stored bid of 0 stays distinct from "no stored bid", which is written as a
        // bare 0. The mask keeps the Int unsigned, so -1 is written as 4294967295, not -1L.
        patch(s, 0, if (hasStoredBid) boxed(storedBid.toLong() and 0xffffffffL) else 0L)
        patch(s, 1, info)
        patch(s, 2, if (cause == null) 0L else str(cause))
        return rec(s, 3)
    }

internal fun FlatEventWriter.auBidOutcome(
  bidIndex: Int,
  outcome: AuOutcome,
): Long {
        val s = reserve(2)
        // The mask writes the index as unsigned 32-bit, so a negative Int never turns into a
        // negative Long.
        patch(s, 0, bidIndex.toLong() and 0xffffffffL)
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
        // The error code is sign-extended, not masked, so negative codes stay negative.
        patch(s, 3, errorCode.toLong())
        // The timeout is written only when hasTimeoutMs is set, and it is boxed so that a 0 ms
        // timeout differs from an absent one.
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
        // The age is boxed only when present. An absent age is a bare 0.
        patch(s, 1, if (hasLastSuccessAgeMs) boxed(lastSuccessAgeMs) else 0L)
        patch(s, 2, loadFailures.toLong())
        patch(s, 3, renderFailures.toLong())
        patch(s, 4, failures)
        return rec(s, 5)
    }

internal fun FlatEventWriter.clock(
  wallMs: Long,
  elapsedMs: Long,
  uptimeMs: Long,
): Long {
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
        // 25 slots for 26 parameters, because hasFOptNone only selects how slot 14 is written.
        val s = reserve(25)
        patch(s, 0, (if (fBool) 1u else 0u).toLong())
        // The U8, U16 and U32 fields all share the same unsigned 32-bit mask.
        patch(s, 1, fU8.toLong() and 0xffffffffL)
        patch(s, 2, fU16.toLong() and 0xffffffffL)
        patch(s, 3, fU32.toLong() and 0xffffffffL)
        // Unlike the masked fields above, a signed Int is sign-extended: -1 stays -1L.
        patch(s, 4, fI32.toLong())
        patch(s, 5, fI64)
        // Raw bits keep the exact double, NaN payloads included, so it round-trips unchanged.
        patch(s, 6, java.lang.Double.doubleToRawLongBits(fF64))
        patch(s, 7, str(fStr))
        patch(s, 8, bytes(fBytes))
        patch(s, 9, fClosed.ordinal.toLong())
        // Open enums: a known code is written as its index, anything else as a marked string.
        val koIdx = ProbeKindCodes.known.indexOf(fOpenKnown)
        // The index is the code's position in ProbeKindCodes.known, so reordering that list
        // changes what existing codes are written as; the first match wins for duplicates.
        patch(s, 10, if (koIdx >= 0) koIdx.toLong() else strMarked(fOpenKnown))
        val kuIdx = ProbeKindCodes.known.indexOf(fOpenUnknown)
        patch(s, 11, if (kuIdx >= 0) kuIdx.toLong() else strMarked(fOpenUnknown))
        patch(s, 12, fStruct)
        patch(s, 13, if (fOptSome == null) 0L else str(fOptSome))
        patch(s, 14, if (hasFOptNone) boxed(fOptNone) else 0L)
        // The enum is boxed so that ordinal 0 differs from null.
        patch(s, 15, if (fOptEnum == null) 0L else boxed(fOptEnum.ordinal.toLong()))
        patch(s, 16, fOptStruct)
        patch(s, 17, fList)
        patch(s, 18, fListStr)
        patch(s, 19, fListStruct)
        patch(s, 20, fListOpen)
        patch(s, 21, fOptList)
        patch(s, 22, fOptListNone)
        patch(s, 23, tok(fTok))
        // An optional token is boxed like a present scalar, while the required token in slot 23 is
        // written bare.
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
        // The config payload is boxed only when present, which keeps an absent payload as 0.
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
        patch(s, 0, code.toLong())
        patch(s, 1, str(message))
        patch(s, 2, if (hasWireCode) boxed(wireCode.toLong()) else 0L)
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
        // The fill id is masked to unsigned 32-bit, as the other id fields are.
        patch(s, 0, fillId.toLong() and 0xffffffffL)
        patch(s, 1, str(auctionId))
        patch(s, 2, adType.ordinal.toLong())
        patch(s, 3, source.ordinal.toLong())
        patch(s, 4, createdAtMs)
        patch(s, 5, ttlMs)
        patch(s, 6, (if (bidDeadlineBinding) 1u else 0u).toLong())
        patch(s, 7, (if (inFlight) 1u else 0u).toLong())
        patch(s, 8, if (winningBidderWire == null) 0L else str(winningBidderWire))
        patch(s, 9, telemetry)
        return rec(s, 10)
    }
