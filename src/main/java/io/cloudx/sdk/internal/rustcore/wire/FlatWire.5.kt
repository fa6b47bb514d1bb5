package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.common.service.TimeProviderService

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
    // The second argument to begin is the number of slots that follow, here 7. Adding or dropping
    // a slot without updating it breaks the frame layout.
    begin(145, 7, t)
    // Masking zero-extends the Int into an unsigned 32-bit value, so -1 is sent as 4294967295
    // rather than a sign-extended -1L.
    slot(target.toLong() and 0xFFFFFFFFL)
    // known metric names go as their index; others as a marked string
    slot(MetricNameCodes.known.indexOf(name).let { if (it >= 0) it.toLong() else strMarked(name) })
    slot(timestampMs) // i64
    slot(str(headerId))
    // The has-flag, not the value, decides absence. Absent is 0L, while a present 0 still goes
    // through boxed so the two can be told apart.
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
    // Same 7-slot layout as the ByteArray overload; only the last slot is encoded differently.
    begin(145, 7, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    // The code is the position in MetricNameCodes.known, so reordering that list changes the code
    // sent for a name. If a name is listed twice, indexOf picks the first.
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
    // 29 slots follow. Each optional string writes 0L when null and goes through str otherwise, so
    // null and an empty string are encoded differently.
    begin(200, 29, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(outcomesTarget.toLong() and 0xFFFFFFFFL)
    slot(outcomes)
    slot(str(auctionId))
    slot(tok(configPayload))
    slot(stableId.toLong() and 0xFFFFFFFFL)
    slot(stable)
    slot(sdkLive)
    slot(adaptersId.toLong() and 0xFFFFFFFFL)
    slot(adapters)
    slot(depth)
    slot(depthTotal.toLong())
    // toRawBits stores the IEEE 754 bit pattern, so 1.5 becomes 0x3FF8000000000000. The reader
    // must reinterpret the bits rather than convert the number.
    slot(durationSeconds.toRawBits()) // f64
    slot(if (hashedUserId == null) 0L else str(hashedUserId))
    slot(userKv)
    slot(appKv)
    slot(str(adUnitId))
    slot(str(format))
    slot(adaptive)
    slot(if (orchestrationId == null) 0L else str(orchestrationId))
    // Booleans go as 1L or 0L without boxing, since they have no absent state.
    slot(if (arbiterEnabled) 1L else 0L)
    slot(if (!hasSlotW) 0L else boxed(slotW.toLong()))
    slot(if (!hasSlotH) 0L else boxed(slotH.toLong()))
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
    begin(202, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(bytes(body))  // raw response bytes
}

/** 202 — parse the arbiter response, with the body given as a string. */
internal fun FlatEventWriter.arbiterResponseParse(t: TimeProviderService, target: Int, body: String) {
    // Same two-slot layout as the ByteArray overload, with the body sent as a string instead of
    // raw bytes.
    begin(202, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(str(body))
}

/** 239 — Token-echo probe. */
internal fun FlatEventWriter.wireProbeTokEcho(t: TimeProviderService, target: Int, token: String) {
    begin(239, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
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
    begin(256, 8, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(if (tcString == null) 0L else str(tcString))
    slot(if (gdprAppliesRaw == null) 0L else str(gdprAppliesRaw))
    slot(if (usp == null) 0L else str(usp))
    slot(if (gppString == null) 0L else str(gppString))
    slot(if (gppSidRaw == null) 0L else str(gppSidRaw))
    // This is tri-state: 0L when no manual choice was given, otherwise the boxed 1L or 0L. An
    // explicit false therefore differs from unset.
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
    begin(288, 9, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(requestId.toLong() and 0xFFFFFFFFL)
    // The ordinal is the wire value, so reordering or inserting HttpKind constants changes the
    // meaning of values already in use.
    slot(kind.ordinal.toLong())
    slot(attempt.toLong())
    slot(maxRetries.toLong())
    slot(if (!hasStatus) 0L else boxed(status.toLong()))
    slot(if (transportRetryable) 1L else 0L)
    // The inverted test gives the same mapping as the other flags: true is 1L.
    slot(if (!timedOut) 0L else 1L)
    slot(if (retryAfterRaw != null) str(retryAfterRaw) else 0L)
}

/** 289 — InitLadder: the ladder began. */
internal fun FlatEventWriter.initLadderStart(t: TimeProviderService, target: Int, quarantined: Boolean) {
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
    // Sent by ordinal, as with HttpKind, so the order of the InitRung constants is part of the
    // encoding.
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
    begin(292, 4, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(if (ready) 1L else 0L)
    slot(if (revision == null) 0L else str(revision))
    slot(generation)
}

/** 293 — waterfall invalidate. */
internal fun FlatEventWriter.waterfallInvalidate(t: TimeProviderService, target: Int) {
    begin(293, 1, t)
    slot(target.toLong() and 0xFFFFFFFFL)
}

/** 294 — waterfall permit ask. */
internal fun FlatEventWriter.waterfallPermitAsk(t: TimeProviderService, target: Int, auctionId: String, bidIndex: Int, selectedRevision: String) {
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
    slot(permitId.toLong() and 0xFFFFFFFFL)
}

/** 296 — policy: pin mediators. */
internal fun FlatEventWriter.policyPinMediators(t: TimeProviderService, target: Int, names: Long) {
    begin(296, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(names)
}

/** 297 — policy: query the exclusion list. */
internal fun FlatEventWriter.policyExclusionQuery(t: TimeProviderService, target: Int) {
    begin(297, 1, t)
    slot(target.toLong() and 0xFFFFFFFFL)
}

/** 298 — policy: ask about exclusion of the given bidder codes. */
internal fun FlatEventWriter.policyExclusionAsk(t: TimeProviderService, target: Int, bidderCodes: Long) {
    begin(298, 2, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(bidderCodes)
}

/** 352 — native ad: register. */
internal fun FlatEventWriter.natRegister(t: TimeProviderService, target: Int, adUnitId: String) {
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
    begin(353, 6, t)
    slot(target.toLong() and 0xFFFFFFFFL)
    slot(loadId.toLong() and 0xFFFFFFFFL)
    slot(fillId.toLong() and 0xFFFFFFFFL)
    // Both optional durations use their has-flag, so a real 0 ms is still boxed and stays distinct
    // from absent.
    slot(if (hasBidReceivedElapsedMs) boxed(bidReceivedElapsedMs) else 0L)
    slot(if (hasTtlMs) boxed(ttlMs) else 0L)
    slot(if (cloudxOrigin) 1L else 0L)
}

/** 354 — native ad: publisher load. */
internal fun FlatEventWriter.natPublisherLoad(t: TimeProviderService, target: Int) {
    begin(354, 1, t)
    slot(target.toLong() and 0xFFFFFFFFL)
}

/** 355 — native ad: impression. */
internal fun FlatEventWriter.natImpression(t: TimeProviderService, target: Int, fillId: Int) {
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
