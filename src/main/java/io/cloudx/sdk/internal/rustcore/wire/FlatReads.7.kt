package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.rustcore.tokens.CoreToken

// This excerpt is part 7 of 8 of the FlatReads class. It holds extension reads over wire
// header slots: presence flags, strings, numbers, nested tokens, enums and repeated elements.
// Members used here and declared in other parts:
//   protected fun ss(p: Long, k: Int): Long
//   protected fun child(p: Long, slot: Long): Long
//   protected fun str(slot: Long): String
//   protected fun tokText(slot: Long): String
//   protected fun boxed(p: Long, slot: Long): Long
//   protected fun element(p: Long, slot: Long, i: Int): Long
//   protected fun <E> enum_(values: Array<E>, slot: Long): E
//   protected open fun heldTok(slot: Long): CoreToken
abstract class FlatReads {
    /**
     * These extensions take any Long, so one slot index means a different field depending on the
     * record the pointer refers to. Slot 0, for example, is attemptCount, bidPayload, endpointUrl
     * or name. Apply each accessor only to a pointer of its own record type, because nothing here
     * checks that.
     */
    val Long.hasOrchestratorSelection: Boolean get() = ss(this, 6) != 0L

    val Long.orchestratorSelection: String get() = str(ss(this, 6))

    val Long.hasImpression: Boolean get() = ss(this, 7) != 0L

    val Long.impression: String get() = str(ss(this, 7))

    val Long.hasClick: Boolean get() = ss(this, 8) != 0L

    val Long.click: String get() = str(ss(this, 8))

    val Long.hasReward: Boolean get() = ss(this, 9) != 0L

    val Long.reward: String get() = str(ss(this, 9))

    val Long.hasError: Boolean get() = ss(this, 10) != 0L

    val Long.error: String get() = str(ss(this, 10))

    val Long.hasAdRevenue: Boolean get() = ss(this, 11) != 0L

    val Long.adRevenue: String get() = str(ss(this, 11))

    val Long.hasGamAuctionResult: Boolean get() = ss(this, 12) != 0L

    val Long.gamAuctionResult: String get() = str(ss(this, 12))

    /**
     * toInt keeps only the low 32 bits of the slot.
     */
    val Long.attemptCount: Int get() = ss(this, 0).toInt()

    val Long.attemptLoadCount: Int get() = ss(this, 1).toInt()

    /**
     * The slot holds the raw IEEE-754 bits of the double, not a converted integer. For example,
     * 1.0 is stored as 0x3FF0000000000000.
     */
    val Long.attemptLoadPriceSum: Double get() = Double.fromBits(ss(this, 2))

    val Long.bidPayload: String get() = tokText(ss(this, 0))

    /**
     * Gives the raw token slot without reading its text. The same slot feeds bidPayload and
     * bidPayloadHeld.
     */
    val Long.bidPayloadRef: Long get() = ss(this, 0)

    fun Long.bidPayloadHeld(): CoreToken = heldTok(ss(this, 0))

    /**
     * The slot value selects from telemetryOutcomeValues, so that array has to match this field's
     * encoding.
     */
    val Long.outcome: TelemetryOutcome get() = enum_(telemetryOutcomeValues, ss(this, 1))

    val Long.auctionPayload: String get() = tokText(ss(this, 2))

    val Long.auctionPayloadRef: Long get() = ss(this, 2)

    fun Long.auctionPayloadHeld(): CoreToken = heldTok(ss(this, 2))

    val Long.endpointUrl: String get() = str(ss(this, 0))

    val Long.eventJson: String get() = str(ss(this, 1))

    val Long.name: String get() = str(ss(this, 0))

    val Long.sampleRate: Double get() = Double.fromBits(ss(this, 1))

    val Long.sendIntervalS: Long get() = ss(this, 0)

    val Long.maxQueue: Int get() = ss(this, 1).toInt()

    val Long.sampleRate2: Double get() = Double.fromBits(ss(this, 2))

    // The element count of a repeated field is kept in the upper 32 bits of its slot.
    val Long.ratesSize: Int get() = (ss(this, 3) ushr 32).toInt()

    /**
     * Resolves element i of the repeated field and then its child record. Callers keep i in 0
     * until ratesSize.
     */
    fun Long.rates(i: Int): MetricRateV = MetricRateV(child(this, element(this, ss(this, 3), i)))

    val Long.seatIndex: Int get() = ss(this, 0).toInt()

    val Long.spanStart: Int get() = ss(this, 1).toInt()

    val Long.spanLen: Int get() = ss(this, 2).toInt()

    val Long.admStart: Int get() = ss(this, 3).toInt()

    val Long.admLen: Int get() = ss(this, 4).toInt()

    val Long.rank: Int get() = ss(this, 5).toInt()

    val Long.hasExpSeconds: Boolean get() = ss(this, 6) != 0L

    // Optional boxed values read as 0 when the slot is empty.
    val Long.expSeconds: Long
        get() {
            val slot = ss(this, 6)
            return if (slot == 0L) 0L else boxed(this, slot)
        }

    val Long.revenue: Double get() = Double.fromBits(ss(this, 7))

    val Long.bidPayload2: String get() = tokText(ss(this, 8))

    val Long.bidPayloadRef2: Long get() = ss(this, 8)

    fun Long.bidPayloadHeld2(): CoreToken = heldTok(ss(this, 8))

    val Long.adaptercode: String get() = str(ss(this, 9))

    /**
     * An inline boolean is true for any non-zero slot value.
     */
    val Long.cloudxRendered: Boolean get() = ss(this, 10) != 0L

    val Long.invalidWaterfallSelection: Boolean get() = ss(this, 11) != 0L

    val Long.id: String get() = str(ss(this, 12))

    val Long.admSource: AdmSource get() = enum_(admSourceValues, ss(this, 13))

    val Long.hasAdmText: Boolean get() = ss(this, 14) != 0L

    val Long.admText: String get() = str(ss(this, 14))

    val Long.hasCrtype: Boolean get() = ss(this, 15) != 0L

    val Long.crtype: String get() = str(ss(this, 15))

    val Long.hasPlayerConfig: Boolean get() = ss(this, 16) != 0L

    val Long.playerConfig: PlayerConfigWV get() = PlayerConfigWV(child(this, ss(this, 16)))

    val Long.hasDealId: Boolean get() = ss(this, 17) != 0L

    val Long.dealId: String get() = str(ss(this, 17))

    val Long.hasCreativeId: Boolean get() = ss(this, 18) != 0L

    val Long.creativeId: String get() = str(ss(this, 18))

    val Long.hasMtype: Boolean get() = ss(this, 19) != 0L

    /**
     * The boxed value is cut to its low 32 bits. An absent value reads 0, which looks the same as
     * a stored 0 unless hasMtype is checked.
     */
    val Long.mtype: Int
        get() {
            val slot = ss(this, 19)
            return (if (slot != 0L) boxed(this, slot) else 0L).toInt()
        }

    val Long.mtypeInvalid: Boolean get() = ss(this, 20) != 0L

    val Long.hasAdomain: Boolean get() = ss(this, 21) != 0L

    /**
     * hasAdomain tests the whole slot, while the count comes from its upper 32 bits only.
     */
    val Long.adomainSize: Int get() = (ss(this, 21) ushr 32).toInt()

    fun Long.adomain(i: Int): String = str(element(this, ss(this, 21), i))

    val Long.hasArbiterBidPayload: Boolean get() = ss(this, 22) != 0L

    /**
     * The payload is boxed behind slot 22. An absent payload passes 0 to tokText instead of
     * skipping the call, so the result is whatever tokText yields for slot 0.
     */
    val Long.arbiterBidPayload: String
        get() {
            val slot = ss(this, 22)
            return tokText(if (slot != 0L) boxed(this, slot) else 0L)
        }

    /**
     * Returns the same unboxed value that arbiterBidPayload and arbiterBidPayloadHeld pass on, and
     * 0 when absent. Keep all three unboxing rules identical.
     */
    val Long.arbiterBidPayloadRef: Long
        get() {
            val slot = ss(this, 22)
            return if (slot == 0L) 0L else boxed(this, slot)
        }

    fun Long.arbiterBidPayloadHeld(): CoreToken {
        val slot = ss(this, 22)
        return heldTok(if (slot != 0L) boxed(this, slot) else 0L)
    }

    val Long.hasAdapterExtras: Boolean get() = ss(this, 23) != 0L

    val Long.adapterExtrasSize: Int get() = (ss(this, 23) ushr 32).toInt()

    fun Long.adapterExtras(i: Int): ExtraKvV = ExtraKvV(child(this, element(this, ss(this, 23), i)))

    val Long.key: String get() = str(ss(this, 0))

    val Long.kind: ExtraKind get() = enum_(extraKindValues, ss(this, 1))

    val Long.hasS: Boolean get() = ss(this, 2) != 0L

    val Long.s: String get() = str(ss(this, 2))

    /**
     * Returned as the raw 64-bit slot with no conversion, unlike d, which reinterprets its bits.
     */
    val Long.n: Long get() = ss(this, 3)

    val Long.d: Double get() = Double.fromBits(ss(this, 4))

    val Long.b: Boolean get() = ss(this, 5) != 0L

    val Long.hasJson: Boolean get() = ss(this, 6) != 0L

    val Long.json: String get() = str(ss(this, 6))

    val Long.hasAppIconUrl: Boolean get() = ss(this, 0) != 0L

    val Long.appIconUrl: String get() = str(ss(this, 0))

    val Long.hasAppName: Boolean get() = ss(this, 1) != 0L

    val Long.appName: String get() = str(ss(this, 1))

    val Long.hasCtaText: Boolean get() = ss(this, 2) != 0L

    val Long.ctaText: String get() = str(ss(this, 2))

    val Long.hasClickThrough: Boolean get() = ss(this, 3) != 0L

    val Long.clickThrough: String get() = str(ss(this, 3))

    val Long.hasImpLink: Boolean get() = ss(this, 4) != 0L

    val Long.impLink: String get() = str(ss(this, 4))

    val Long.hasClickTracking: Boolean get() = ss(this, 5) != 0L

    val Long.clickTracking: String get() = str(ss(this, 5))

    val Long.hasSkipEvent: Boolean get() = ss(this, 6) != 0L

    val Long.skipEvent: String get() = str(ss(this, 6))

    val Long.closeDelayS: Double get() = Double.fromBits(ss(this, 0))

    val Long.skipDelayS: Double get() = Double.fromBits(ss(this, 1))

    val Long.hasMutedByDefault: Boolean get() = ss(this, 2) != 0L

    /**
     * This flag is boxed, unlike cloudxRendered or clickableVideo, which are stored inline as
     * non-zero. An absent value reads false, the same as a boxed false, so use hasMutedByDefault
     * to tell them apart.
     */
    val Long.mutedByDefault: Boolean
        get() {
            val slot = ss(this, 2)
            return (if (slot == 0L) 0L else boxed(this, slot)) != 0L
        }

    val Long.clickableVideo: Boolean get() = ss(this, 3) != 0L

    val Long.hasCtaText2: Boolean get() = ss(this, 4) != 0L

    val Long.ctaText2: String get() = str(ss(this, 4))

    val Long.hasOrientation: Boolean get() = ss(this, 5) != 0L

    val Long.orientation: String get() = str(ss(this, 5))

    val Long.hasDec: Boolean get() = ss(this, 6) != 0L

    /**
     * A single end card, separate from the repeated cards in slot 7.
     */
    val Long.dec: EndCardWV get() = EndCardWV(child(this, ss(this, 6)))

    val Long.cardsSize: Int get() = (ss(this, 7) ushr 32).toInt()

    fun Long.cards(i: Int): EndCardWV = EndCardWV(child(this, element(this, ss(this, 7), i)))

    val Long.appBundle: String get() = str(ss(this, 0))

    val Long.hasAppVersion: Boolean get() = ss(this, 1) != 0L

    val Long.appVersion: String get() = str(ss(this, 1))

    val Long.hasAppBuildNumber: Boolean get() = ss(this, 2) != 0L

    val Long.appBuildNumber: String get() = str(ss(this, 2))

    val Long.hasAppDistribution: Boolean get() = ss(this, 3) != 0L

    val Long.appDistribution: String get() = str(ss(this, 3))

    val Long.sdkVersion: String get() = str(ss(this, 4))

    val Long.hasPluginVersion: Boolean get() = ss(this, 5) != 0L

    val Long.pluginVersion: String get() = str(ss(this, 5))

    val Long.deviceOs: String get() = str(ss(this, 6))

    val Long.osVersion: String get() = str(ss(this, 7))

    val Long.deviceMake: String get() = str(ss(this, 8))

    val Long.deviceModel: String get() = str(ss(this, 9))

    val Long.hasDeviceType: Boolean get() = ss(this, 10) != 0L

    val Long.deviceType: String get() = str(ss(this, 10))

    val Long.hasDeviceLanguage: Boolean get() = ss(this, 11) != 0L

    val Long.deviceLanguage: String get() = str(ss(this, 11))

    val Long.hasDeviceScreenW: Boolean get() = ss(this, 12) != 0L

    /**
     * Reads 0 when absent, the same as the other optional screen metrics.
     */
    val Long.deviceScreenW: Int
        get() {
            val slot = ss(this, 12)
            return (if (slot != 0L) boxed(this, slot) else 0L).toInt()
        }

    val Long.hasDeviceScreenH: Boolean get() = ss(this, 13) != 0L

    val Long.deviceScreenH: Int
        get() {
            val slot = ss(this, 13)
            return (if (slot != 0L) boxed(this, slot) else 0L).toInt()
        }

    val Long.hasDevicePpi: Boolean get() = ss(this, 14) != 0L

    val Long.devicePpi: Int
        get() {
            val slot = ss(this, 14)
            return (if (slot != 0L) boxed(this, slot) else 0L).toInt()
        }

    val Long.hasScreenScale: Boolean get() = ss(this, 15) != 0L
}
