package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.rustcore.tokens.CoreToken
import java.nio.ByteBuffer

// Typed readers that decode the fields of a flat wire record by reading its header words
// and following their slots.
abstract class FlatReads {

    /**
     * toInt keeps only the low 32 bits. For example, a word of 0x1_0000_0005 reads as 5.
     */
    val Long.fI32: Int get() = ss(this, 4).toInt()

    val Long.fI64: Long get() = ss(this, 5)

    /** The f64 field: the header word holds the raw IEEE-754 bits. */
    val Long.fF64: Double get() = java.lang.Double.longBitsToDouble(ss(this, 6))

    val Long.fStr: String get() = str(ss(this, 7))

    /**
     * Slot 8 is read three ways: copied here, as a slice by fBytesSlice, and as text by
     * fBytesText.
     */
    val Long.fBytes: ByteArray get() = bytes(ss(this, 8))

    /** The bytes field as a ByteBuffer over the record's region, without copying. */
    fun Long.fBytesSlice(): ByteBuffer = slice(ss(this, 8))

    /** The bytes field decoded as text. */
    fun Long.fBytesText(): String = str(ss(this, 8))

    /** A closed AdType field. */
    val Long.fClosed: AdType get() = enum_(adTypeValues, ss(this, 9))

    /** Open ProbeKind fields, resolved against the known codes. */
    val Long.fOpenKnown: String get() = open(ProbeKindCodes.known, ss(this, 10))
    /**
     * Both open fields resolve against the same ProbeKindCodes.known table and differ only in
     * their slot.
     */
    val Long.fOpenUnknown: String get() = open(ProbeKindCodes.known, ss(this, 11))

    /** A nested struct field: the header word points at the child record. */
    val Long.fStruct: LatchV get() = LatchV(child(this, ss(this, 12)))

    // Optional fields: a zero header word means the value is absent.
    val Long.hasFOptSome: Boolean get()               { val word = ss(this, 13); return word != 0L }
    /**
     * Unlike fOptNone, this getter passes the word to str without testing for zero, so read it
     * only after hasFOptSome is true.
     */
    val Long.fOptSome: String get()                { val word = ss(this, 13); return str(word) }
    val Long.hasFOptNone: Boolean get()             { val word = ss(this, 14); return word != 0L }
    /**
     * An absent value reads as 0L, the same as a present boxed zero. Use hasFOptNone to tell them
     * apart.
     */
    val Long.fOptNone: Long get()              { val word = ss(this, 14); return if (word == 0L) 0L else boxed(this, word) }
    val Long.hasFOptEnum: Boolean get()                 { val word = ss(this, 15); return word != 0L }
    val Long.fOptEnum: AdType get()            { val word = ss(this, 15); return enum_(adTypeValues, if (word == 0L) 0L else boxed(this, word)) }
    val Long.hasFOptStruct: Boolean get()               { val word = ss(this, 16); return word != 0L }
    /**
     * The word goes to child without a zero test, so check hasFOptStruct first.
     */
    val Long.fOptStruct: ClockV get()          { val word = ss(this, 16); return ClockV(child(this, word)) }

    // List fields: the element count is the high 32 bits of the list word.
    val Long.fListSize: Int get()         { val word = ss(this, 17); return (word ushr 32).toInt() }
    /**
     * The index is passed to element unchecked, so keep 0 <= i < fListSize. The element is
     * narrowed to its low 32 bits.
     */
    fun Long.fList(i: Int): Int            { val word = ss(this, 17); return element(this, word, i).toInt() }

    val Long.fListStrSize: Int get()    { val word = ss(this, 18); return (word ushr 32).toInt() }
    fun Long.fListStr(i: Int): String       { val word = ss(this, 18); return str(element(this, word, i)) }

    val Long.fListStructSize: Int get()           { val word = ss(this, 19); return (word ushr 32).toInt() }
    fun Long.fListStruct(i: Int): ClockV      { val word = ss(this, 19); return ClockV(child(this, element(this, word, i))) }

    val Long.fListOpenSize: Int get()      { val word = ss(this, 20); return (word ushr 32).toInt() }
    fun Long.fListOpen(i: Int): String         { val word = ss(this, 20); return open(ProbeKindCodes.known, element(this, word, i)) }

    val Long.hasFOptList: Boolean get()    { val word = ss(this, 21); return word != 0L }
    /**
     * An absent list has a zero word, whose high 32 bits are zero, so its size reads as 0 and no
     * element is ever asked for.
     */
    val Long.fOptListSize: Int get()        { val word = ss(this, 21); return (word ushr 32).toInt() }
    fun Long.fOptList(i: Int): String           { val word = ss(this, 21); return str(element(this, word, i)) }

    val Long.hasFOptListNone: Boolean get()    { val word = ss(this, 22); return word != 0L }
    val Long.fOptListNoneSize: Int get()        { val word = ss(this, 22); return (word ushr 32).toInt() }
    fun Long.fOptListNone(i: Int): Long           { val word = ss(this, 22); return element(this, word, i) }

    // Token fields: read as text, as the raw slot reference, or as a held token.
    val Long.fTok: String get()                 { val word = ss(this, 23); return tokText(word) }
    /**
     * This returns the header word as it is. The optional form, fOptTokRef, unboxes it first.
     */
    val Long.fTokRef: Long get()             { val word = ss(this, 23); return word }
    fun Long.fTokHeld(): CoreToken      { val word = ss(this, 23); return heldTok(word) }

    val Long.hasFOptTok: Boolean get()    { val word = ss(this, 24); return word != 0L }
    /**
     * When the token is absent, 0L is passed to tokText, so check hasFOptTok first to tell an
     * absent token from whatever tokText gives for 0L.
     */
    val Long.fOptTok: String get()     { val word = ss(this, 24); return tokText(if (word != 0L) boxed(this, word) else 0L) }
    val Long.fOptTokRef: Long get()   { val word = ss(this, 24); return if (word == 0L) 0L else boxed(this, word) }
    fun Long.fOptTokHeld(): CoreToken { val word = ss(this, 24); return heldTok(if (word != 0L) boxed(this, word) else 0L) }

    /**
     * Slot numbers restart at 0 for each record kind, so auctionId, ctx, code, fillId,
     * globalEnabled, hasFill, cachedReady and hasInit all read the same header word. Nothing here
     * checks the kind, so the receiver must be a record of the kind the getter belongs to.
     */
    val Long.auctionId: String get()            { val word = ss(this, 0); return str(word) }
    val Long.adUnitId: String get()                 { val word = ss(this, 1); return str(word) }
    val Long.hasOrchestrationId: Boolean get()  { val word = ss(this, 2); return word != 0L }
    val Long.orchestrationId: String get()   { val word = ss(this, 2); return str(word) }
    val Long.hasAdUnitType: Boolean get()       { val word = ss(this, 3); return word != 0L }
    val Long.adUnitType: String get()        { val word = ss(this, 3); return str(word) }
    val Long.hasAdUnitName: Boolean get()       { val word = ss(this, 4); return word != 0L }
    val Long.adUnitName: String get()        { val word = ss(this, 4); return str(word) }
    val Long.hasPlacement: Boolean get()        { val word = ss(this, 5); return word != 0L }
    val Long.placement: String get()         { val word = ss(this, 5); return str(word) }
    val Long.hasCustomData: Boolean get()       { val word = ss(this, 6); return word != 0L }
    val Long.customData: String get()        { val word = ss(this, 6); return str(word) }
    val Long.hasMediatorName: Boolean get()     { val word = ss(this, 7); return word != 0L }
    val Long.mediatorName: String get()      { val word = ss(this, 7); return str(word) }
    val Long.hasWinningBidderName: Boolean get()      { val word = ss(this, 8); return word != 0L }
    val Long.winningBidderName: String get()       { val word = ss(this, 8); return str(word) }
    val Long.hasConfigPayload: Boolean get() { val word = ss(this, 9); return word != 0L }
    /**
     * An optional token. The boxed word is followed only when present; otherwise 0L goes to
     * tokText and heldTok.
     */
    val Long.configPayload: String get()      { val word = ss(this, 9); return tokText(if (word != 0L) boxed(this, word) else 0L) }
    val Long.configPayloadRef: Long get() { val word = ss(this, 9); return if (word == 0L) 0L else boxed(this, word) }
    fun Long.configPayloadHeld(): CoreToken { val word = ss(this, 9); return heldTok(if (word != 0L) boxed(this, word) else 0L) }

    /**
     * Slot 0 here is a child record, not a value. child resolves it relative to the receiver.
     */
    val Long.ctx: AuctionCtxV get()             { val word = ss(this, 0); return AuctionCtxV(child(this, word)) }
    val Long.auctionPayload: String get()        { val word = ss(this, 1); return tokText(word) }
    val Long.auctionPayloadRef: Long get()         { val word = ss(this, 1); return word }
    fun Long.auctionPayloadHeld(): CoreToken       { val word = ss(this, 1); return heldTok(word) }
    val Long.bidPayload: String get()        { val word = ss(this, 2); return tokText(word) }
    val Long.bidPayloadRef: Long get()         { val word = ss(this, 2); return word }
    fun Long.bidPayloadHeld(): CoreToken       { val word = ss(this, 2); return heldTok(word) }
    val Long.mediatorAttemptPayload: String get()           { val word = ss(this, 3); return tokText(word) }
    val Long.mediatorAttemptPayloadRef: Long get()            { val word = ss(this, 3); return word }
    fun Long.mediatorAttemptPayloadHeld(): CoreToken          { val word = ss(this, 3); return heldTok(word) }
    val Long.heldSince: LatchV get()               { val word = ss(this, 4); return LatchV(child(this, word)) }

    val Long.code: Int get()               { val word = ss(this, 0); return word.toInt() }
    val Long.message: String get()         { val word = ss(this, 1); return str(word) }
    val Long.hasWireCode: Boolean get()       { val word = ss(this, 2); return word != 0L }
    /**
     * An absent wire code reads as 0, the same as a present zero. hasWireCode is the only way to
     * tell them apart.
     */
    val Long.wireCode: Int get()        { val word = ss(this, 2); return (if (word != 0L) boxed(this, word) else 0L).toInt() }
    val Long.hasErrorConfigPayload: Boolean get() { val word = ss(this, 3); return word != 0L }
    val Long.errorConfigPayload: String get()      { val word = ss(this, 3); return tokText(if (word != 0L) boxed(this, word) else 0L) }
    val Long.errorConfigPayloadRef: Long get() { val word = ss(this, 3); return if (word == 0L) 0L else boxed(this, word) }
    fun Long.errorConfigPayloadHeld(): CoreToken { val word = ss(this, 3); return heldTok(if (word != 0L) boxed(this, word) else 0L) }

    val Long.fillId: Int get()           { val word = ss(this, 0); return word.toInt() }
    val Long.fillAuctionId: String get()  { val word = ss(this, 1); return str(word) }
    val Long.adType: AdType get()      { val word = ss(this, 2); return enum_(adTypeValues, word) }
    val Long.source: FillSource get()    { val word = ss(this, 3); return enum_(fillSourceValues, word) }
    /**
     * The word is returned unchanged as a millisecond count. No unit conversion happens here.
     */
    val Long.createdAtMs: Long get()  { val word = ss(this, 4); return word }
    val Long.ttlMs: Long get()           { val word = ss(this, 5); return word }
    /**
     * Any nonzero word counts as true, not just 1.
     */
    val Long.bidDeadlineBinding: Boolean get() { val word = ss(this, 6); return word != 0L }
    val Long.inFlight: Boolean get()    { val word = ss(this, 7); return word != 0L }
    val Long.hasWinningBidderWire: Boolean get()   { val word = ss(this, 8); return word != 0L }
    val Long.winningBidderWire: String get()  { val word = ss(this, 8); return str(word) }
    val Long.telemetry: FillTelemetryV get()           { val word = ss(this, 9); return FillTelemetryV(child(this, word)) }

    val Long.globalEnabled: Boolean get()             { val word = ss(this, 0); return word != 0L }
    val Long.adUnitEnabled: Boolean get()             { val word = ss(this, 1); return word != 0L }
    /**
     * The word is narrowed to its low 32 bits.
     */
    val Long.commitRateFloorPct: Int get()             { val word = ss(this, 2); return word.toInt() }
    val Long.cacheEnabled: Boolean get()             { val word = ss(this, 3); return word != 0L }
    val Long.hasPublisherTargeting: Boolean get()  { val word = ss(this, 4); return word != 0L }
    val Long.hasAdTypeUnknown: Boolean get() { val word = ss(this, 5); return word != 0L }
    /**
     * The flag is true only when the value is present and its boxed word is nonzero. An absent
     * value reads as false.
     */
    val Long.adTypeUnknown: Boolean get()  { val word = ss(this, 5); return (if (word == 0L) 0L else boxed(this, word)) != 0L }

    val Long.hasFill: Boolean get()        { val word = ss(this, 0); return word != 0L }
    val Long.preloadInFlight: Boolean get()         { val word = ss(this, 1); return word != 0L }
    val Long.created: Int get()              { val word = ss(this, 2); return word.toInt() }
    val Long.committed: Int get()            { val word = ss(this, 3); return word.toInt() }
    val Long.expiredUnused: Int get()          { val word = ss(this, 4); return word.toInt() }
    val Long.autoDisabled: Boolean get()              { val word = ss(this, 5); return word != 0L }
    val Long.activeLoads: Int get()            { val word = ss(this, 6); return word.toInt() }

    val Long.cachedReady: Boolean get()             { val word = ss(this, 0); return word != 0L }
    val Long.cachedExpired: Boolean get()           { val word = ss(this, 1); return word != 0L }
    val Long.parkedExpired: Boolean get()            { val word = ss(this, 2); return word != 0L }
    val Long.parkedTypeOk: Boolean get()               { val word = ss(this, 3); return word != 0L }
    val Long.maxConcurrent: Int get()            { val word = ss(this, 4); return word.toInt() }
    val Long.hasParkedNotReadyExternal: Boolean get() { val word = ss(this, 5); return word != 0L }
    /**
     * Like adTypeUnknown, a missing value reads as false. Use hasParkedNotReadyExternal to tell
     * missing from false.
     */
    val Long.parkedNotReadyExternal: Boolean get()      { val word = ss(this, 5); return (if (word == 0L) 0L else boxed(this, word)) != 0L }
    val Long.hasParkedNotReady: Boolean get()          { val word = ss(this, 6); return word != 0L }
    val Long.parkedNotReady: Boolean get()   { val word = ss(this, 6); return (if (word == 0L) 0L else boxed(this, word)) != 0L }

    /**
     * Presence and value share slot 0, so a zero word both marks the field absent and must not be
     * read with init.
     */
    val Long.hasInit: Boolean get()           { val word = ss(this, 0); return word != 0L }
    val Long.init: String get()                { val word = ss(this, 0); return str(word) }
    val Long.hasBidReq: Boolean get()      { val word = ss(this, 1); return word != 0L }
    val Long.bidReq: String get()           { val word = ss(this, 1); return str(word) }
    val Long.hasLoadSuccess: Boolean get() { val word = ss(this, 2); return word != 0L }
    val Long.loadSuccess: String get()  { val word = ss(this, 2); return str(word) }
    val Long.hasLoss: Boolean get()        { val word = ss(this, 3); return word != 0L }
    val Long.loss: String get()         { val word = ss(this, 3); return str(word) }
    val Long.hasOrchestrationStart: Boolean get()     { val word = ss(this, 4); return word != 0L }
    val Long.orchestrationStart: String get()        { val word = ss(this, 4); return str(word) }
    val Long.hasMediatorAttempt: Boolean get() { val word = ss(this, 5); return word != 0L }
    val Long.mediatorAttempt: String get()  { val word = ss(this, 5); return str(word) }

}
