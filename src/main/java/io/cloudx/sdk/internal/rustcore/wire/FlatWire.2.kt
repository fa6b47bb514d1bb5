package io.cloudx.sdk.internal.rustcore.wire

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
    // Every writer follows one pattern: reserve(n), patch each index from 0 to n-1, then rec(s, n)
    // with the same n. Indices are positional, so inserting or reordering a field changes the
    // layout for every later slot.
    val s = reserve(6)
    patch(s, 0, (if (globalEnabled) 1L else 0L))
    patch(s, 1, (if (adUnitEnabled) 1L else 0L))
    patch(s, 2, (commitRateFloorPct.toLong()))
    patch(s, 3, (if (cacheEnabled) 1L else 0L))
    patch(s, 4, (if (hasPublisherTargeting) 1L else 0L))
    // Optional value: absence is written as a bare 0L, and a present value goes through boxed even
    // when it is false. A present false is therefore never written as the bare 0L used for
    // absence.
    patch(s, 5, if (hasAdTypeUnknown) boxed(if (adTypeUnknown) 1L else 0L) else 0L)
    return rec(s, 6)
}

internal fun FlatEventWriter.coordStats(
    hasFill: Boolean, preloadInFlight: Boolean, created: Int,
    committed: Int, expiredUnused: Int, autoDisabled: Boolean,
    activeLoads: Int,
): Long {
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
    val s = reserve(7)
    patch(s, 0, (if (cachedReady) 1L else 0L))
    patch(s, 1, (if (cachedExpired) 1L else 0L))
    patch(s, 2, (if (parkedExpired) 1L else 0L))
    patch(s, 3, (if (parkedTypeOk) 1L else 0L))
    patch(s, 4, (maxConcurrent.toLong()))
    // The condition is written inverted here, but the encoding is the same as slot 6: 0L when
    // absent, boxed otherwise.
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
    val s = reserve(13)
    // A null string becomes 0L. An empty string is still passed to str.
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
    patch(s, 0, (attemptCount.toLong()))
    patch(s, 1, (attemptLoadCount.toLong()))
    // Doubles travel as their IEEE 754 bit pattern, not as a numeric conversion. For example, 1.0
    // is written as 0x3FF0000000000000, and the reader must reinterpret the bits.
    patch(s, 2, (attemptLoadPriceSum.toRawBits()))
    return rec(s, 3)
}

internal fun FlatEventWriter.outcomeW(
    bidPayload: String, outcome: TelemetryOutcome, auctionPayload: String,
): Long {
    val s = reserve(3)
    // Payload fields go through tok, while plain text fields elsewhere go through str.
    patch(s, 0, tok(bidPayload))
    // The enum ordinal is the wire value, so reordering or inserting TelemetryOutcome constants
    // changes the meaning of existing values.
    patch(s, 1, (outcome.ordinal.toLong()))
    patch(s, 2, tok(auctionPayload))
    return rec(s, 3)
}

internal fun FlatEventWriter.pendingItem(endpointUrl: String, eventJson: String): Long {
    val s = reserve(2)
    patch(s, 0, str(endpointUrl))
    patch(s, 1, str(eventJson))
    return rec(s, 2)
}

internal fun FlatEventWriter.metricRate(name: String, sampleRate: Double): Long {
    val s = reserve(2)
    patch(s, 0, str(name))
    patch(s, 1, (sampleRate.toRawBits()))
    return rec(s, 2)
}

internal fun FlatEventWriter.metricsCfg(
    sendIntervalS: Long, maxQueue: Int, sampleRate: Double, rates: Long,
): Long {
    val s = reserve(4)
    // Already a Long, so it is written unchanged.
    patch(s, 0, (sendIntervalS))
    patch(s, 1, (maxQueue.toLong()))
    patch(s, 2, (sampleRate.toRawBits()))
    // rates is a record handle from an earlier writer call, so that record is encoded before this
    // one.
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
    val s = reserve(24)
    // The five index and length fields are zero-extended to 32 bits. For example, -1 becomes
    // 4294967295 rather than -1L.
    patch(s, 0, (seatIndex.toLong() and 0xFFFFFFFFL))
    patch(s, 1, (spanStart.toLong() and 0xFFFFFFFFL))
    patch(s, 2, (spanLen.toLong() and 0xFFFFFFFFL))
    patch(s, 3, (admStart.toLong() and 0xFFFFFFFFL))
    patch(s, 4, (admLen.toLong() and 0xFFFFFFFFL))
    // rank is not masked, so a negative rank stays sign-extended (-1 is written as -1L).
    patch(s, 5, (rank.toLong()))
    patch(s, 6, if (!hasExpSeconds) 0L else boxed((expSeconds)))
    patch(s, 7, (revenue.toRawBits()))
    patch(s, 8, tok(bidPayload))
    patch(s, 9, str(adaptercode))
    patch(s, 10, (if (cloudxRendered) 1L else 0L))
    patch(s, 11, (if (invalidWaterfallSelection) 1L else 0L))
    patch(s, 12, str(id))
    // The AdmSource ordinal is the wire value, so its constant order is part of the format.
    patch(s, 13, (admSource.ordinal.toLong()))
    patch(s, 14, if (admText == null) 0L else str(admText))
    patch(s, 15, if (crtype == null) 0L else str(crtype))
    // playerConfig, adomain and adapterExtras are handles from earlier writer calls, written
    // as-is. Those nested records are built before this call.
    patch(s, 16, (playerConfig))
    patch(s, 17, if (dealId == null) 0L else str(dealId))
    patch(s, 18, if (creativeId == null) 0L else str(creativeId))
    patch(s, 19, if (!hasMtype) 0L else boxed((mtype.toLong())))
    patch(s, 20, (if (mtypeInvalid) 1L else 0L))
    patch(s, 21, (adomain))
    // Unlike bidPayload in slot 8, this optional payload's token is wrapped in boxed, with 0L for
    // null.
    patch(s, 22, if (arbiterBidPayload == null) 0L else boxed(tok(arbiterBidPayload)))
    patch(s, 23, (adapterExtras))
    return rec(s, 24)
}

internal fun FlatEventWriter.extraKv(
    key: String, kind: ExtraKind, s: String?, n: Long, d: Double,
    b: Boolean, json: String?,
): Long {
    val slot = reserve(7)
    // Every value slot is written whatever the kind. n, d and b always carry their raw values, and
    // s and json carry 0L when null.
    patch(slot, 0, str(key))
    patch(slot, 1, (kind.ordinal.toLong()))
    patch(slot, 2, if (s == null) 0L else str(s))
    patch(slot, 3, (n))
    patch(slot, 4, (d.toRawBits()))
    patch(slot, 5, (if (b) 1L else 0L))
    patch(slot, 6, if (json == null) 0L else str(json))
    return rec(slot, 7)
}

internal fun FlatEventWriter.endCardW(
    appIconUrl: String?, appName: String?, ctaText: String?,
    clickThrough: String?, impLink: String?, clickTracking: String?,
    skipEvent: String?,
): Long {
    val s = reserve(7)
    patch(s, 0, if (appIconUrl == null) 0L else str(appIconUrl))
    patch(s, 1, if (appName == null) 0L else str(appName))
    patch(s, 2, if (ctaText == null) 0L else str(ctaText))
    patch(s, 3, if (clickThrough == null) 0L else str(clickThrough))
    patch(s, 4, if (impLink == null) 0L else str(impLink))
    patch(s, 5, if (clickTracking == null) 0L else str(clickTracking))
    patch(s, 6, if (skipEvent != null) str(skipEvent) else 0L)
    return rec(s, 7)
}

internal fun FlatEventWriter.playerConfigW(
    closeDelayS: Double, skipDelayS: Double, mutedByDefault: Boolean,
    hasMutedByDefault: Boolean, clickableVideo: Boolean, ctaText: String?,
    orientation: String?, dec: Long, cards: Long,
): Long {
    val s = reserve(8)
    patch(s, 0, (closeDelayS.toRawBits()))
    patch(s, 1, (skipDelayS.toRawBits()))
    patch(s, 2, if (!hasMutedByDefault) 0L else boxed((if (mutedByDefault) 1L else 0L)))
    patch(s, 3, (if (clickableVideo) 1L else 0L))
    patch(s, 4, if (ctaText == null) 0L else str(ctaText))
    patch(s, 5, if (orientation == null) 0L else str(orientation))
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
    val s = reserve(20)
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
    patch(s, 12, if (!hasDeviceScreenW) 0L else boxed((deviceScreenW.toLong())))
    patch(s, 13, if (!hasDeviceScreenH) 0L else boxed((deviceScreenH.toLong())))
    patch(s, 14, if (!hasDevicePpi) 0L else boxed((devicePpi.toLong())))
    // The bit pattern of the double is itself boxed, so a present 0.0, whose bits are all zero, is
    // never written as the bare 0L used for absence.
    patch(s, 15, if (!hasScreenScale) 0L else boxed((screenScale.toRawBits())))
    patch(s, 16, if (deviceCarrier == null) 0L else str(deviceCarrier))
    patch(s, 17, if (!hasIsVirtualDevice) 0L else boxed((if (isVirtualDevice) 1L else 0L)))
    patch(s, 18, if (!hasAndroidApiLevel) 0L else boxed((androidApiLevel.toLong())))
    patch(s, 19, if (hasAdapterApiVersion) boxed((adapterApiVersion.toLong())) else 0L)
    return rec(s, 20)
}
