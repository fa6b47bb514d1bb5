/*
 * Reads commands and their nested records from buf, one 8-byte word per field, on demand. A
 * command pointer resolves through at() to an 8-byte header holding a 16-bit kind and a 16-bit
 * word count, followed by payload words read by cs and co; headerless nested records are read by
 * ss. Non-scalar words are slots: the low 32 bits are an offset from tailAt, the upper bits a
 * length or element count, and a negative slot marks inline text. The primitives at the top turn
 * slots into strings, bytes, boxed optionals, list elements, enums and tokens for the typed
 * getters.
 */
package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.rustcore.tokens.CoreToken
import io.cloudx.sdk.internal.rustcore.tokens.CoreTokens
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

/**
 * Subclasses supply only buf, tailAt and at(), and no other state is kept. The asX calls only
 * build a view around p, so every getter re-reads buf as it stands when the getter is called, not
 * as it stood when the view was made.
 */
internal abstract class FlatReads {
    /**
     * Returns off as an Int once the span from off to off + len is known to end within
     * buf.limit(). The test is written as off > limit - len so the sum off + len is never formed.
     * Example: limit 100 and len 8 let off 92 pass, while off 93 throws. With FLAT_CHECKS off the
     * offset comes back unchecked, and only the later buffer or array access limits the read.
     */
    protected fun range(off: Long, len: Long): Int {
        if (FLAT_CHECKS && (off < 0 || len < 0 || off > buf.limit() - len)) {
            throw FlatFormatException("span $off+$len")
        }
        return off.toInt()
    }

    /**
     * Payload word k of a command lies 8 bytes past the header start plus 8 bytes per word, so k =
     * 2 reads bytes 24 to 31 from at(p). Only the buffer limit is checked here, not the header's
     * word count. Required fields read with cs therefore assume the command carries that word; co
     * is the counted variant.
     */
    protected fun cs(p: Long, k: Int): Long =
        buf.getLong(range(at(p) + 8L + k * 8L, 8))

    /**
     * The word count is the unsigned 16-bit value at header offset 2. A word at or past that count
     * reads as 0, the same value an absent optional stores. Example: with a count of 4, co(p, 3)
     * returns the stored word, and co(p, 4) returns zero without reading buf past the payload. The
     * mask with 0xFFFF keeps counts above 32767 from turning negative.
     */
    protected fun co(p: Long, k: Int): Long =
        if (k < (buf.getShort(at(p) + 2).toInt() and 0xFFFF)) cs(p, k) else 0L

    /**
     * Headerless variant for nested records reached through child or element. Word k sits at at(p)
     * + 8k, so word 0 is the first word of the record itself, and no count is consulted. Passing a
     * command pointer here would read its header as word 0.
     */
    protected fun ss(p: Long, k: Int): Long =
        buf.getLong(range(at(p) + k * 8L, 8))

    /**
     * Turns a relative slot into a pointer. The upper 32 bits of p are kept, and the lower 32 bits
     * are replaced by tailAt plus the slot's low 32 bits, so the slot's length or count bits are
     * dropped. Example: tailAt 64 and a slot whose low half is 16 give a low half of 80. A zero
     * slot gives a low half of 0, not tailAt.
     */
    protected fun child(p: Long, slot: Long): Long {
        at(p) // check the parent
        val base = tailAt
        val offset = if (slot == 0L) 0L else base + (slot and 0xFFFFFFFFL)
        return (p and 0xFFFFFFFFL.inv()) or offset
    }

    /**
     * The length is taken from bits 32 to 62 of the slot. The 0x7FFFFFFF mask drops the sign bit
     * that tokText and open use to flag inline text, so str accepts both plain and inline slots.
     * The offset is tailAt plus the low 32 bits and passes through range before any byte is read.
     * Example: length 5 at offset 16 decodes the five bytes starting at tailAt + 16 as UTF-8. A
     * zero slot decodes zero bytes and returns an empty String, never null.
     */
    protected fun str(slot: Long): String {
        val len = ((slot ushr 32) and 0x7FFFFFFF).toInt()
        val offset = range(tailAt + (slot and 0xFFFFFFFFL), len.toLong())
        // A heap buffer is decoded straight from its backing array. arrayOffset is added because
        // offset counts from the buffer's index 0, which need not be index 0 of the array. Direct
        // and read-only buffers report no array and go through bytes, which derives and checks the
        // same span again.
        return if (buf.hasArray()) String(buf.array(), buf.arrayOffset() + offset, len, Charsets.UTF_8)
        else String(bytes(slot), Charsets.UTF_8)
    }

    /**
     * Returns a fresh copy built with absolute get(index) calls, so buf's position and limit stay
     * as they were. A zero-length span gives an empty array, and each call allocates a new array.
     */
    protected fun bytes(slot: Long): ByteArray {
        val len = ((slot ushr 32) and 0x7FFFFFFF).toInt()
        val offset = range(tailAt + (slot and 0xFFFFFFFFL), len.toLong())
        return ByteArray(len) { buf.get(offset + it) }
    }

    /**
     * Returns a view that shares buf's bytes rather than copying them. ByteBuffer.slice always
     * starts out big-endian, so the little-endian order is set explicitly on the result.
     */
    protected fun slice(slot: Long): ByteBuffer {
        val len = ((slot ushr 32) and 0x7FFFFFFF).toInt()
        val offset = range(tailAt + (slot and 0xFFFFFFFFL), len.toLong())
        // duplicate gives an independent position and limit over the same bytes, so narrowing them
        // here leaves buf's own position and limit untouched. slice then makes index 0 the field's
        // first byte.
        val dup = buf.duplicate()
        dup.position(offset)
        dup.limit(offset + len)
        // read-only when the buffer has no backing array
        return dup.slice().let { if (buf.hasArray()) it else it.asReadOnlyBuffer() }.order(ByteOrder.LITTLE_ENDIAN)
    }

    /**
     * The sign bit selects the source. A negative slot is inline UTF-8 in the tail, decoded by
     * str. A zero or positive slot is passed to CoreTokens.textOf. Unlike heldTok, zero gets no
     * special case here, so an absent optional token reaches textOf as 0.
     */
    protected fun tokText(slot: Long): String =
        if (slot < 0) str(slot) else CoreTokens.textOf(slot)

    /**
     * Optional scalars are stored out of line: the field's slot leads through child to a small
     * record whose word 0 holds the value. Every caller tests the slot for zero first, because
     * child(p, 0) yields a pointer with low half 0 rather than one to a stored value.
     */
    protected fun boxed(p: Long, slot: Long): Long = ss(child(p, slot), 0)

    /**
     * A list slot keeps its element count in the upper 32 bits and its body offset in the low 32.
     * i is bounded by the count, then word i of the body is read with ss. Example: a count of 3
     * accepts i = 0, 1 and 2, and i = 3 throws "list index 3". The returned word is the element
     * itself for ints and tokens, or a further slot that the caller hands to str or child.
     */
    protected fun element(p: Long, slot: Long, i: Int): Long {
        at(p) // check the parent
        if (FLAT_CHECKS && (i < 0 || i >= (slot ushr 32))) {
            throw FlatFormatException("list index $i")
        }
        return ss(child(p, slot), i)
    }

    /**
     * Closed enums travel as an index into values, so a code only means something against the
     * array order the writer used. With FLAT_CHECKS on, a negative code, or one at or past
     * values.size, throws FlatFormatException before any indexing takes place.
     */
    protected fun <E> enum(values: Array<E>, slot: Long): E {
        if (FLAT_CHECKS && (slot < 0 || slot >= values.size)) {
            throw FlatFormatException("enum $slot")
        }
        return values[slot.toInt()]
    }

    /**
     * Open enums: a non-negative slot indexes values, while a negative slot carries the name
     * inline as text. A value outside the known list therefore still arrives as a String. Only the
     * upper bound needs checking, because negative slots never reach the index.
     */
    protected fun open(values: List<String>, slot: Long): String {
        return if (slot < 0) str(slot) else {
            if (FLAT_CHECKS && slot >= values.size) {
                throw FlatFormatException("open enum $slot")
            }
            values[slot.toInt()]
        }
    }

    /** Reads the command kind from the header. */
    val Cmd.kind: CmdKind get() = CmdKind.of(buf.getShort(at(p)).toInt() and 0xFFFF)

    /** Reads `target` (at payload word 0). */
    val Cmd.target: Int get() = cs(p, 0).toInt()

    /** XORs every payload word of [c] together. */
    fun touch(c: Cmd): Long {
        // Reads the header's word count once, then XORs every payload word fetched through cs; an
        // empty payload returns 0. Example: words 0x0F and 0x3C give 0x33. Every word is actually
        // fetched, so with FLAT_CHECKS on each one is bounds-checked along the way.
        val at = at(c.p)
        // This is the same unsigned 16-bit count at header offset 2 that co compares against.
        val n = buf.getShort(at + 2).toInt() and 0xFFFF
        var acc = 0L
        for (k in 0 until n) acc = acc xor cs(c.p, k)
        return acc
    }

    /** Resolves a token slot: inline text when negative, empty when zero, else a held token. */
    protected open fun heldTok(slot: Long): CoreToken {
        // The sign test must come first, since inline slots are negative. Zero maps to
        // CoreToken.EMPTY without consulting CoreTokens. A null from CoreTokens.hold also becomes
        // EMPTY, so the returned token alone cannot separate an absent field from a handle that
        // hold did not resolve.
        if (slot < 0) return CoreToken.of(str(slot))
        if (slot == 0L) return CoreToken.EMPTY
        return CoreTokens.hold(slot) ?: CoreToken.EMPTY
    }

    /** Views [this] as [AuCheckWaterfallRevisionV]. */
    fun Cmd.asAuCheckWaterfallRevision(): AuCheckWaterfallRevisionV = AuCheckWaterfallRevisionV(p)

    /** Reads `target` (at payload word 0). */
    val AuCheckWaterfallRevisionV.target: Int get() = cs(p, 0).toInt()

    /** Decodes `auctionId` (at payload word 1). */
    val AuCheckWaterfallRevisionV.auctionId: String get() = str(cs(p, 1))

    /** Reads `bidIndex` (at payload word 2). */
    val AuCheckWaterfallRevisionV.bidIndex: Int get() = cs(p, 2).toInt()

    /** Views [this] as [AuAwaitInitV]. */
    fun Cmd.asAuAwaitInit(): AuAwaitInitV = AuAwaitInitV(p)

    /** Reads `target` (at payload word 0). */
    val AuAwaitInitV.target: Int get() = cs(p, 0).toInt()

    /** Decodes `auctionId` (at payload word 1). */
    val AuAwaitInitV.auctionId: String get() = str(cs(p, 1))

    /** Reads `bidIndex` (at payload word 2). */
    val AuAwaitInitV.bidIndex: Int get() = cs(p, 2).toInt()

    /** Reads `budgetMs` (at payload word 3). */
    val AuAwaitInitV.budgetMs: Long get() = cs(p, 3)

    /** Views [this] as [AuCreateAdapterV]. */
    fun Cmd.asAuCreateAdapter(): AuCreateAdapterV = AuCreateAdapterV(p)

    /** Reads `target` (at payload word 0). */
    val AuCreateAdapterV.target: Int get() = cs(p, 0).toInt()

    /** Decodes `auctionId` (at payload word 1). */
    val AuCreateAdapterV.auctionId: String get() = str(cs(p, 1))

    /** Reads `bidIndex` (at payload word 2). */
    val AuCreateAdapterV.bidIndex: Int get() = cs(p, 2).toInt()

    /** Views [this] as [AuLoadAdapterV]. */
    fun Cmd.asAuLoadAdapter(): AuLoadAdapterV = AuLoadAdapterV(p)

    /** Reads `target` (at payload word 0). */
    val AuLoadAdapterV.target: Int get() = cs(p, 0).toInt()

    /** Decodes `auctionId` (at payload word 1). */
    val AuLoadAdapterV.auctionId: String get() = str(cs(p, 1))

    /** Reads `bidIndex` (at payload word 2). */
    val AuLoadAdapterV.bidIndex: Int get() = cs(p, 2).toInt()

    /** Reads `timeoutMs` (at payload word 3). */
    val AuLoadAdapterV.timeoutMs: Long get() = cs(p, 3)

    /** Views [this] as [AuEvaluateQualityV]. */
    fun Cmd.asAuEvaluateQuality(): AuEvaluateQualityV = AuEvaluateQualityV(p)

    /** Reads `target` (at payload word 0). */
    val AuEvaluateQualityV.target: Int get() = cs(p, 0).toInt()

    /** Decodes `auctionId` (at payload word 1). */
    val AuEvaluateQualityV.auctionId: String get() = str(cs(p, 1))

    /** Reads `bidIndex` (at payload word 2). */
    val AuEvaluateQualityV.bidIndex: Int get() = cs(p, 2).toInt()

    /** Views [this] as [AuDestroyAdapterV]. */
    fun Cmd.asAuDestroyAdapter(): AuDestroyAdapterV = AuDestroyAdapterV(p)

    /** Reads `target` (at payload word 0). */
    val AuDestroyAdapterV.target: Int get() = cs(p, 0).toInt()

    /** Decodes `auctionId` (at payload word 1). */
    val AuDestroyAdapterV.auctionId: String get() = str(cs(p, 1))

    /** Reads `bidIndex` (at payload word 2). */
    val AuDestroyAdapterV.bidIndex: Int get() = cs(p, 2).toInt()

    /** Reads `notifyQuality` (at payload word 3). */
    val AuDestroyAdapterV.notifyQuality: Boolean get() = cs(p, 3) != 0L

    /** Views [this] as [AuTrackAdapterLoadV]. */
    fun Cmd.asAuTrackAdapterLoad(): AuTrackAdapterLoadV = AuTrackAdapterLoadV(p)

    /** Reads `target` (at payload word 0). */
    val AuTrackAdapterLoadV.target: Int get() = cs(p, 0).toInt()

    /** Decodes `auctionId` (at payload word 1). */
    val AuTrackAdapterLoadV.auctionId: String get() = str(cs(p, 1))

    /** Reads `bidIndex` (at payload word 2). */
    val AuTrackAdapterLoadV.bidIndex: Int get() = cs(p, 2).toInt()

    /** Reads `durationMs` (at payload word 3). */
    val AuTrackAdapterLoadV.durationMs: Long get() = cs(p, 3)

    /** Whether `error` (at payload word 4) is present. */
    val AuTrackAdapterLoadV.hasError: Boolean get() = co(p, 4) != 0L

    /** Reads `error` (at payload word 4). */
    val AuTrackAdapterLoadV.error: AuErrV get() = AuErrV(child(p, co(p, 4)))

    /** Views [this] as [AuTrackWaitedOnInitV]. */
    fun Cmd.asAuTrackWaitedOnInit(): AuTrackWaitedOnInitV = AuTrackWaitedOnInitV(p)

    /** Reads `target` (at payload word 0). */
    val AuTrackWaitedOnInitV.target: Int get() = cs(p, 0).toInt()

    /** Decodes `auctionId` (at payload word 1). */
    val AuTrackWaitedOnInitV.auctionId: String get() = str(cs(p, 1))

    /** Reads `bidIndex` (at payload word 2). */
    val AuTrackWaitedOnInitV.bidIndex: Int get() = cs(p, 2).toInt()

    /** Reads `waitedMs` (at payload word 3). */
    val AuTrackWaitedOnInitV.waitedMs: Long get() = cs(p, 3)

    /** Reads `timedOut` (at payload word 4). */
    val AuTrackWaitedOnInitV.timedOut: Boolean get() = cs(p, 4) != 0L

    /** Views [this] as [AuTrackLossV]. */
    fun Cmd.asAuTrackLoss(): AuTrackLossV = AuTrackLossV(p)

    /** Reads `target` (at payload word 0). */
    val AuTrackLossV.target: Int get() = cs(p, 0).toInt()

    /** Decodes `auctionId` (at payload word 1). */
    val AuTrackLossV.auctionId: String get() = str(cs(p, 1))

    /** Reads `bidIndex` (at payload word 2). */
    val AuTrackLossV.bidIndex: Int get() = cs(p, 2).toInt()

    /** Reads `reason` (at payload word 3). */
    val AuTrackLossV.reason: TelemetryLoss get() = enum(telemetryLossValues, cs(p, 3))

    /** Whether `error` (at payload word 4) is present. */
    val AuTrackLossV.hasError: Boolean get() = co(p, 4) != 0L

    /** Reads `error` (at payload word 4). */
    val AuTrackLossV.error: AuErrV get() = AuErrV(child(p, co(p, 4)))

    /** Views [this] as [AuTrackLoadSuccessV]. */
    fun Cmd.asAuTrackLoadSuccess(): AuTrackLoadSuccessV = AuTrackLoadSuccessV(p)

    /** Reads `target` (at payload word 0). */
    val AuTrackLoadSuccessV.target: Int get() = cs(p, 0).toInt()

    /** Decodes `auctionId` (at payload word 1). */
    val AuTrackLoadSuccessV.auctionId: String get() = str(cs(p, 1))

    /** Reads `bidIndex` (at payload word 2). */
    val AuTrackLoadSuccessV.bidIndex: Int get() = cs(p, 2).toInt()

    /** Views [this] as [AuSetBidOutcomesV]. */
    fun Cmd.asAuSetBidOutcomes(): AuSetBidOutcomesV = AuSetBidOutcomesV(p)

    /** Reads `target` (at payload word 0). */
    val AuSetBidOutcomesV.target: Int get() = cs(p, 0).toInt()

    /** Decodes `auctionId` (at payload word 1). */
    val AuSetBidOutcomesV.auctionId: String get() = str(cs(p, 1))

    /** Number of `outcomes` (list at payload word 2). */
    val AuSetBidOutcomesV.outcomesSize: Int get() = (cs(p, 2) ushr 32).toInt()

    /** Reads element [i] of `outcomes` (list at payload word 2). */
    fun AuSetBidOutcomesV.outcomes(i: Int): AuBidOutcomeV = AuBidOutcomeV(child(p, element(p, cs(p, 2), i)))

    /** Views [this] as [AuCompletedV]. */
    fun Cmd.asAuCompleted(): AuCompletedV = AuCompletedV(p)

    /** Reads `target` (at payload word 0). */
    val AuCompletedV.target: Int get() = cs(p, 0).toInt()

    /** Decodes `auctionId` (at payload word 1). */
    val AuCompletedV.auctionId: String get() = str(cs(p, 1))

    /** Whether `winner` (at payload word 2) is present. */
    val AuCompletedV.hasWinner: Boolean get() = co(p, 2) != 0L

    /** Reads `winner` (at payload word 2), or 0 when absent. */
    val AuCompletedV.winner: Int get() {
        // co yields 0 both when the payload ends before word 2 and when no winner was written;
        // only a nonzero slot is followed through boxed. Example: a command whose header counts 2
        // words reports hasWinner false and winner 0.
        val slot = co(p, 2)
        return (if (slot != 0L) boxed(p, slot) else 0L).toInt()
    }

    /** Whether `error` (at payload word 3) is present. */
    val AuCompletedV.hasError: Boolean get() = co(p, 3) != 0L

    /** Reads `error` (at payload word 3). */
    val AuCompletedV.error: AuErrV get() = AuErrV(child(p, co(p, 3)))

    /** Views [this] as [AuSessionLoadSuccessV]. */
    fun Cmd.asAuSessionLoadSuccess(): AuSessionLoadSuccessV = AuSessionLoadSuccessV(p)

    /** Reads `target` (at payload word 0). */
    val AuSessionLoadSuccessV.target: Int get() = cs(p, 0).toInt()

    /** Decodes `bidder` (at payload word 1). */
    val AuSessionLoadSuccessV.bidder: String get() = str(cs(p, 1))

    /** Views [this] as [AuSessionLoadFailureV]. */
    fun Cmd.asAuSessionLoadFailure(): AuSessionLoadFailureV = AuSessionLoadFailureV(p)

    /** Reads `target` (at payload word 0). */
    val AuSessionLoadFailureV.target: Int get() = cs(p, 0).toInt()

    /** Decodes `bidder` (at payload word 1). */
    val AuSessionLoadFailureV.bidder: String get() = str(cs(p, 1))

    /** Reads `errorCode` (at payload word 2). */
    val AuSessionLoadFailureV.errorCode: Int get() = cs(p, 2).toInt()

    /** Reads `latencyMs` (at payload word 3). */
    val AuSessionLoadFailureV.latencyMs: Long get() = cs(p, 3)

    /** Reads `timeoutMs` (at payload word 4). */
    val AuSessionLoadFailureV.timeoutMs: Long get() = cs(p, 4)

    /** Decodes `format` (at payload word 5). */
    val AuSessionLoadFailureV.format: String get() = str(cs(p, 5))

    /** Views [this] as [AuOutcomesV]. */
    fun Cmd.asAuOutcomes(): AuOutcomesV = AuOutcomesV(p)

    /** Reads `target` (at payload word 0). */
    val AuOutcomesV.target: Int get() = cs(p, 0).toInt()

    /** Number of `outcomes` (list at payload word 1). */
    val AuOutcomesV.outcomesSize: Int get() = (cs(p, 1) ushr 32).toInt()

    /** Reads element [i] of `outcomes` (list at payload word 1). */
    fun AuOutcomesV.outcomes(i: Int): AuBidderOutcomeV = AuBidderOutcomeV(child(p, element(p, cs(p, 1), i)))

    /** Views [this] as [AuReportExpiryV]. */
    fun Cmd.asAuReportExpiry(): AuReportExpiryV = AuReportExpiryV(p)

    /** Reads `target` (at payload word 0). */
    val AuReportExpiryV.target: Int get() = cs(p, 0).toInt()

    /** Decodes `auctionId` (at payload word 1). */
    val AuReportExpiryV.auctionId: String get() = str(cs(p, 1))

    /** Reads `bidIndex` (at payload word 2). */
    val AuReportExpiryV.bidIndex: Int get() = cs(p, 2).toInt()

    /** Views [this] as [DelegateV]. */
    fun Cmd.asDelegate(): DelegateV = DelegateV(p)

    /** Reads `target` (at payload word 0). */
    val DelegateV.target: Int get() = cs(p, 0).toInt()

    /** Reads `area` (at payload word 1). */
    val DelegateV.area: Area get() = enum(areaValues, cs(p, 1))

    /** Reads `refId` (at payload word 2). */
    val DelegateV.refId: Int get() = cs(p, 2).toInt()

    /** Views [this] as [StartTimerV]. */
    fun Cmd.asStartTimer(): StartTimerV = StartTimerV(p)

    /** Reads `target` (at payload word 0). */
    val StartTimerV.target: Int get() = cs(p, 0).toInt()

    /** Reads `timerId` (at payload word 1). */
    val StartTimerV.timerId: Int get() = cs(p, 1).toInt()

    /** Reads `delayMs` (at payload word 2). */
    val StartTimerV.delayMs: Long get() = cs(p, 2)

    /** Views [this] as [CancelTimerV]. */
    fun Cmd.asCancelTimer(): CancelTimerV = CancelTimerV(p)

    /** Reads `target` (at payload word 0). */
    val CancelTimerV.target: Int get() = cs(p, 0).toInt()

    /** Reads `timerId` (at payload word 1). */
    val CancelTimerV.timerId: Int get() = cs(p, 1).toInt()

    /** Views [this] as [CoordLoadAdmittedV]. */
    fun Cmd.asCoordLoadAdmitted(): CoordLoadAdmittedV = CoordLoadAdmittedV(p)

    /** Reads `target` (at payload word 0). */
    val CoordLoadAdmittedV.target: Int get() = cs(p, 0).toInt()

    /** Reads `tokenId` (at payload word 1). */
    val CoordLoadAdmittedV.tokenId: Int get() = cs(p, 1).toInt()

    /** Views [this] as [CoordLoadRejectedV]. */
    fun Cmd.asCoordLoadRejected(): CoordLoadRejectedV = CoordLoadRejectedV(p)

    /** Reads `target` (at payload word 0). */
    val CoordLoadRejectedV.target: Int get() = cs(p, 0).toInt()

    /** Views [this] as [CoordDepositResultV]. */
    fun Cmd.asCoordDepositResult(): CoordDepositResultV = CoordDepositResultV(p)

    /** Reads `target` (at payload word 0). */
    val CoordDepositResultV.target: Int get() = cs(p, 0).toInt()

    /** Reads `accepted` (at payload word 1). */
    val CoordDepositResultV.accepted: Boolean get() = cs(p, 1) != 0L

    /** Views [this] as [CoordAdoptedV]. */
    fun Cmd.asCoordAdopted(): CoordAdoptedV = CoordAdoptedV(p)

    /** Reads `target` (at payload word 0). */
    val CoordAdoptedV.target: Int get() = cs(p, 0).toInt()

    /** Whether `fillId` (at payload word 1) is present. */
    val CoordAdoptedV.hasFillId: Boolean get() = co(p, 1) != 0L

    /** Reads `fillId` (at payload word 1), or 0 when absent. */
    val CoordAdoptedV.fillId: Int get() {
        // Same optional pattern as winner. A nonzero word 1 leads through boxed to the stored id.
        // A zero word and a single-word payload both read as 0, which is also what a stored id of
        // 0 returns.
        val slot = co(p, 1)
        return (if (slot != 0L) boxed(p, slot) else 0L).toInt()
    }

    /** Views [this] as [CoordStatsReplyV]. */
    fun Cmd.asCoordStatsReply(): CoordStatsReplyV = CoordStatsReplyV(p)

    /** Reads `target` (at payload word 0). */
    val CoordStatsReplyV.target: Int get() = cs(p, 0).toInt()

    /** Reads `stats` (at payload word 1). */
    val CoordStatsReplyV.stats: CoordStatsV get() = CoordStatsV(child(p, cs(p, 1)))

    /** Reads one flat class instance's named payload fields and enum codes. */
    /**
     * Each asX call only wraps the raw p. The getters below read slots by position, so each
     * index here fixes what that slot means for the view. target is slot 0 in every view.
     */
    public fun Cmd.asFillCancelPending(): FillCancelPendingV = FillCancelPendingV(p)

    public val FillCancelPendingV.target: Int
        get() = cs(p, 0).toInt()

    /**
     * Required field read with cs, so it assumes the payload holds at least two words. range
     * guards only the end of the buffer, not the header's word count.
     */
    public val FillCancelPendingV.fillId: Int
        get() = cs(p, 1).toInt()

    /**
     * The views differ only in type. Each asX passes the command's p through unchanged and never
     * checks the kind, so choosing the wrong asX still reads the words, just under the wrong
     * layout.
     */
    public fun Cmd.asFillTrackDestroyed(): FillTrackDestroyedV = FillTrackDestroyedV(p)

    public val FillTrackDestroyedV.target: Int
        get() = cs(p, 0).toInt()

    public val FillTrackDestroyedV.fillId: Int
        get() = cs(p, 1).toInt()

    /**
     * The slot holds a code that enum looks up in destroyReasonValues. Changing the order of that
     * table changes which reason a given code maps to.
     */
    public val FillTrackDestroyedV.reason: DestroyReason
        get() = enum(destroyReasonValues, cs(p, 2))

    public fun Cmd.asFillDestroy(): FillDestroyV = FillDestroyV(p)

    public val FillDestroyV.target: Int
        get() = cs(p, 0).toInt()

    public val FillDestroyV.fillId: Int
        get() = cs(p, 1).toInt()

    public fun Cmd.asFillSuspendRendering(): FillSuspendRenderingV = FillSuspendRenderingV(p)

    public val FillSuspendRenderingV.target: Int
        get() = cs(p, 0).toInt()

    public val FillSuspendRenderingV.fillId: Int
        get() = cs(p, 1).toInt()

    public fun Cmd.asFillResumeRendering(): FillResumeRenderingV = FillResumeRenderingV(p)

    public val FillResumeRenderingV.target: Int
        get() = cs(p, 0).toInt()

    public val FillResumeRenderingV.fillId: Int
        get() = cs(p, 1).toInt()

    /**
     * runId sits in word 1, the position the Fill views use for fillId. Only the view type chosen
     * tells the two apart.
     */
    public fun Cmd.asPreloadStart(): PreloadStartV = PreloadStartV(p)

    public val PreloadStartV.target: Int
        get() = cs(p, 0).toInt()

    public val PreloadStartV.runId: Int
        get() = cs(p, 1).toInt()

    public fun Cmd.asPreloadCancel(): PreloadCancelV = PreloadCancelV(p)

    public val PreloadCancelV.target: Int
        get() = cs(p, 0).toInt()

    public val PreloadCancelV.runId: Int
        get() = cs(p, 1).toInt()

    public fun Cmd.asCacheMetric(): CacheMetricV = CacheMetricV(p)

    public val CacheMetricV.target: Int
        get() = cs(p, 0).toInt()

    /**
     * The code in word 1 indexes cacheMetricKindValues, so its meaning follows that array's order.
     */
    public val CacheMetricV.kind: CacheMetricKind
        get() = enum(cacheMetricKindValues, cs(p, 1))

    /**
     * Presence is tested with cs rather than co, so word 2 must exist in every CacheMetric
     * payload. A zero word means there is no fill id; a nonzero word is the slot that fillId
     * follows through boxed.
     */
    public val CacheMetricV.hasFillId: Boolean
        get() = cs(p, 2) != 0L

    /** A zero slot means the optional field is absent. */
    public val CacheMetricV.fillId: Int
        get() { val w = cs(p, 2); return (if (w != 0L) boxed(p, w) else 0L).toInt() }

    /**
     * Word 3 holds a string slot, and hasReason is simply that word being nonzero.
     */
    public val CacheMetricV.hasReason: Boolean
        get() = cs(p, 3) != 0L

    /**
     * str on a zero slot returns an empty String, so check hasReason before reading this.
     */
    public val CacheMetricV.reason: String
        get() = str(cs(p, 3))

    /**
     * A plain boolean word: any nonzero value reads as true, not only 1.
     */
    public val CacheMetricV.inFlight: Boolean
        get() = cs(p, 4) != 0L

    /** The slot holds the raw IEEE 754 bits of the rate. */
    public val CacheMetricV.commitRate: Double
        get() = Double.fromBits(cs(p, 5))

    public fun Cmd.asReportExpiry(): ReportExpiryV = ReportExpiryV(p)

    public val ReportExpiryV.target: Int
        get() = cs(p, 0).toInt()

    public val ReportExpiryV.fillId: Int
        get() = cs(p, 1).toInt()

    /**
     * Word 2 indexes expirySourceValues. getSource_NatReportExpiry reads the same table, so
     * reordering it changes both.
     */
    public val ReportExpiryV.source: ExpirySource
        get() = enum(expirySourceValues, cs(p, 2))

    public fun Cmd.asClearAuctionDedup(): ClearAuctionDedupV = ClearAuctionDedupV(p)

    public val ClearAuctionDedupV.target: Int
        get() = cs(p, 0).toInt()

    /**
     * A required string that is decoded from the tail again on every call.
     */
    public val ClearAuctionDedupV.auctionId: String
        get() = str(cs(p, 1))

    public fun Cmd.asFillForget(): FillForgetV = FillForgetV(p)

    public val FillForgetV.target: Int
        get() = cs(p, 0).toInt()

    public val FillForgetV.fillId: Int
        get() = cs(p, 1).toInt()

    public fun Cmd.asFsLoadServedCached(): FsLoadServedCachedV = FsLoadServedCachedV(p)

    public val FsLoadServedCachedV.target: Int
        get() = cs(p, 0).toInt()

    /**
     * Read with co rather than cs, so a payload that stops after word 0 reads as having no method
     * load time.
     */
    public val FsLoadServedCachedV.hasMethodLoadMs: Boolean
        get() = co(p, 1) != 0L

    /**
     * Zero stands both for absent and for a stored 0 ms; hasMethodLoadMs is the only way to tell
     * them apart.
     */
    public val FsLoadServedCachedV.methodLoadMs: Long
        get() { val w = co(p, 1); return if (w != 0L) boxed(p, w) else 0L }

    public fun Cmd.asFsLoadRejectedInflight(): FsLoadRejectedInflightV = FsLoadRejectedInflightV(p)

    public val FsLoadRejectedInflightV.target: Int
        get() = cs(p, 0).toInt()

    public fun Cmd.asFsLoadQueued(): FsLoadQueuedV = FsLoadQueuedV(p)

    public val FsLoadQueuedV.target: Int
        get() = cs(p, 0).toInt()

    public fun Cmd.asFsDiscardCached(): FsDiscardCachedV = FsDiscardCachedV(p)

    public val FsDiscardCachedV.target: Int
        get() = cs(p, 0).toInt()

    public val FsDiscardCachedV.reportStale: Boolean
        get() = cs(p, 1) != 0L

    public fun Cmd.asFsAdoptExpired(): FsAdoptExpiredV = FsAdoptExpiredV(p)

    public val FsAdoptExpiredV.target: Int
        get() = cs(p, 0).toInt()

    public val FsAdoptExpiredV.fillId: Int
        get() = cs(p, 1).toInt()

    public fun Cmd.asFsAdoptTypeMismatch(): FsAdoptTypeMismatchV = FsAdoptTypeMismatchV(p)

    public val FsAdoptTypeMismatchV.target: Int
        get() = cs(p, 0).toInt()

    public val FsAdoptTypeMismatchV.fillId: Int
        get() = cs(p, 1).toInt()

    public fun Cmd.asFsAdoptInstall(): FsAdoptInstallV = FsAdoptInstallV(p)

    public val FsAdoptInstallV.target: Int
        get() = cs(p, 0).toInt()

    public val FsAdoptInstallV.fillId: Int
        get() = cs(p, 1).toInt()

    /**
     * Unlike FsLoadServedCached, this optional is tested with cs, so word 2 must exist in every
     * FsAdoptInstall payload.
     */
    public val FsAdoptInstallV.hasMethodLoadMs: Boolean
        get() = cs(p, 2) != 0L

    public val FsAdoptInstallV.methodLoadMs: Long
        get() { val w = cs(p, 2); return if (w != 0L) boxed(p, w) else 0L }

    public val FsAdoptInstallV.silent: Boolean
        get() = cs(p, 3) != 0L

    public fun Cmd.asFsRejectOverCap(): FsRejectOverCapV = FsRejectOverCapV(p)

    public val FsRejectOverCapV.target: Int
        get() = cs(p, 0).toInt()

    public val FsRejectOverCapV.hasMethodLoadMs: Boolean
        get() = co(p, 1) != 0L

    public val FsRejectOverCapV.methodLoadMs: Long
        get() { val w = co(p, 1); return if (w != 0L) boxed(p, w) else 0L }

    public fun Cmd.asFsFreshLoad(): FsFreshLoadV = FsFreshLoadV(p)

    public val FsFreshLoadV.target: Int
        get() = cs(p, 0).toInt()

    public val FsFreshLoadV.loadId: Int
        get() = cs(p, 1).toInt()

    /**
     * loadStartMs is a raw 64-bit word, not boxed, so a 0 here is a real stored value rather than
     * an absence marker.
     */
    public val FsFreshLoadV.loadStartMs: Long
        get() = cs(p, 2)

    public val FsFreshLoadV.silent: Boolean
        get() = cs(p, 3) != 0L

    public fun Cmd.asFsLoadExpiredOnArrival(): FsLoadExpiredOnArrivalV = FsLoadExpiredOnArrivalV(p)

    public val FsLoadExpiredOnArrivalV.target: Int
        get() = cs(p, 0).toInt()

    public val FsLoadExpiredOnArrivalV.loadId: Int
        get() = cs(p, 1).toInt()

    public val FsLoadExpiredOnArrivalV.hasMethodLoadMs: Boolean
        get() = co(p, 2) != 0L

    public val FsLoadExpiredOnArrivalV.methodLoadMs: Long
        get() { val w = co(p, 2); return if (w != 0L) boxed(p, w) else 0L }

    public fun Cmd.asFsLoadInstall(): FsLoadInstallV = FsLoadInstallV(p)

    public val FsLoadInstallV.target: Int
        get() = cs(p, 0).toInt()

    public val FsLoadInstallV.loadId: Int
        get() = cs(p, 1).toInt()

    /**
     * Tested with cs, as in FsAdoptInstall. FsLoadExpiredOnArrival and FsLoadFailed read the same
     * field at word 2 with co instead.
     */
    public val FsLoadInstallV.hasMethodLoadMs: Boolean
        get() = cs(p, 2) != 0L

    public val FsLoadInstallV.methodLoadMs: Long
        get() { val w = cs(p, 2); return if (w != 0L) boxed(p, w) else 0L }

    public val FsLoadInstallV.silent: Boolean
        get() = cs(p, 3) != 0L

    public fun Cmd.asFsLoadFailed(): FsLoadFailedV = FsLoadFailedV(p)

    public val FsLoadFailedV.target: Int
        get() = cs(p, 0).toInt()

    public val FsLoadFailedV.loadId: Int
        get() = cs(p, 1).toInt()

    public val FsLoadFailedV.hasMethodLoadMs: Boolean
        get() = co(p, 2) != 0L

    public val FsLoadFailedV.methodLoadMs: Long
        get() { val w = co(p, 2); return if (w != 0L) boxed(p, w) else 0L }

    public fun Cmd.asFsShowNotReady(): FsShowNotReadyV = FsShowNotReadyV(p)

    public val FsShowNotReadyV.target: Int
        get() = cs(p, 0).toInt()

    public fun Cmd.asFsShowAlreadyShowing(): FsShowAlreadyShowingV = FsShowAlreadyShowingV(p)

    public val FsShowAlreadyShowingV.target: Int
        get() = cs(p, 0).toInt()

    public fun Cmd.asFsShowExpired(): FsShowExpiredV = FsShowExpiredV(p)

    public val FsShowExpiredV.target: Int
        get() = cs(p, 0).toInt()

    public fun Cmd.asFsShowStart(): FsShowStartV = FsShowStartV(p)

    public val FsShowStartV.target: Int
        get() = cs(p, 0).toInt()

    public val FsShowStartV.showId: Int
        get() = cs(p, 1).toInt()

    public fun Cmd.asFsDisplayed(): FsDisplayedV = FsDisplayedV(p)

    public val FsDisplayedV.target: Int
        get() = cs(p, 0).toInt()

    public val FsDisplayedV.showId: Int
        get() = cs(p, 1).toInt()

    public val FsDisplayedV.hasMethodShowMs: Boolean
        get() = co(p, 2) != 0L

    public val FsDisplayedV.methodShowMs: Long
        get() { val w = co(p, 2); return if (w != 0L) boxed(p, w) else 0L }

    public fun Cmd.asFsClicked(): FsClickedV = FsClickedV(p)

    public val FsClickedV.target: Int
        get() = cs(p, 0).toInt()

    public val FsClickedV.showId: Int
        get() = cs(p, 1).toInt()

    public fun Cmd.asFsHidden(): FsHiddenV = FsHiddenV(p)

    public val FsHiddenV.target: Int
        get() = cs(p, 0).toInt()

    public val FsHiddenV.showId: Int
        get() = cs(p, 1).toInt()

    /**
     * Words 2 and 3 are separate flags, each read on its own; any nonzero word is true.
     */
    public val FsHiddenV.closeMetric: Boolean
        get() = cs(p, 2) != 0L

    public val FsHiddenV.deliverHidden: Boolean
        get() = cs(p, 3) != 0L

    public fun Cmd.asFsRevenuePaid(): FsRevenuePaidV = FsRevenuePaidV(p)

    public val FsRevenuePaidV.target: Int
        get() = cs(p, 0).toInt()

    public val FsRevenuePaidV.showId: Int
        get() = cs(p, 1).toInt()

    public fun Cmd.asFsShowError(): FsShowErrorV = FsShowErrorV(p)

    public val FsShowErrorV.target: Int
        get() = cs(p, 0).toInt()

    public val FsShowErrorV.showId: Int
        get() = cs(p, 1).toInt()

    public val FsShowErrorV.reportExpiry: Boolean
        get() = cs(p, 2) != 0L

    /**
     * FsShowError carries two optionals, word 3 and word 4, each with its own presence test. Both
     * are read with cs, and closeMetric reads word 5, so the payload must reach word 5 regardless.
     */
    public val FsShowErrorV.hasMethodShowMs: Boolean
        get() = cs(p, 3) != 0L

    /**
     * A nonzero word 3 is a slot to a boxed duration. Zero returns 0 without calling boxed,
     * because boxed on a zero slot would follow a pointer with low half 0.
     */
    public val FsShowErrorV.methodShowMs: Long
        get() { val w = cs(p, 3); return if (w != 0L) boxed(p, w) else 0L }

    public val FsShowErrorV.hasRenderFailureMs: Boolean
        get() = cs(p, 4) != 0L

    public val FsShowErrorV.renderFailureMs: Long
        get() { val w = cs(p, 4); return if (w != 0L) boxed(p, w) else 0L }

    public val FsShowErrorV.closeMetric: Boolean
        get() = cs(p, 5) != 0L

    public fun Cmd.asFsShowThrewEffects(): FsShowThrewEffectsV = FsShowThrewEffectsV(p)

    public val FsShowThrewEffectsV.target: Int
        get() = cs(p, 0).toInt()

    public val FsShowThrewEffectsV.showId: Int
        get() = cs(p, 1).toInt()

    public val FsShowThrewEffectsV.hasMethodShowMs: Boolean
        get() = cs(p, 2) != 0L

    public val FsShowThrewEffectsV.methodShowMs: Long
        get() { val w = cs(p, 2); return if (w != 0L) boxed(p, w) else 0L }

    public val FsShowThrewEffectsV.hasRenderFailureMs: Boolean
        get() = cs(p, 3) != 0L

    public val FsShowThrewEffectsV.renderFailureMs: Long
        get() { val w = cs(p, 3); return if (w != 0L) boxed(p, w) else 0L }

    public val FsShowThrewEffectsV.closeMetric: Boolean
        get() = cs(p, 4) != 0L

    public fun Cmd.asFsShowTimedOut(): FsShowTimedOutV = FsShowTimedOutV(p)

    /**
     * From here on the accessors take the command handle h directly instead of a view. They read
     * it the same way: word k through cs or co, with the header in front.
     */
    fun getTarget_FsShowTimedOut(h: Long): Int = cs(h, 0).toInt()
    fun getShowId_FsShowTimedOut(h: Long): Int = cs(h, 1).toInt()
    fun getHasMethodShowMs_FsShowTimedOut(h: Long): Boolean = cs(h, 2) != 0L
    /**
     * Returns 0 for an absent time without calling boxed; otherwise the word is a slot to the
     * boxed value.
     */
    fun getMethodShowMs_FsShowTimedOut(h: Long): Long {
        val s = cs(h, 2); return if (s == 0L) 0L else boxed(h, s)
    }
    fun getHasRenderFailureMs_FsShowTimedOut(h: Long): Boolean = cs(h, 3) != 0L
    fun getRenderFailureMs_FsShowTimedOut(h: Long): Long {
        val s = cs(h, 3); return if (s == 0L) 0L else boxed(h, s)
    }
    /**
     * showTimeoutMs is a required raw word with no presence test and no box.
     */
    fun getShowTimeoutMs_FsShowTimedOut(h: Long): Long = cs(h, 4)
    fun asFsEndShow(h: Long): FsEndShowV = FsEndShowV(h)
    fun getTarget_FsEndShow(h: Long): Int = cs(h, 0).toInt()
    fun getShowId_FsEndShow(h: Long): Int = cs(h, 1).toInt()
    fun asFsDrainQueued(h: Long): FsDrainQueuedV = FsDrainQueuedV(h)
    fun getTarget_FsDrainQueued(h: Long): Int = cs(h, 0).toInt()
    fun asFsRevokeDuringShow(h: Long): FsRevokeDuringShowV = FsRevokeDuringShowV(h)
    fun getTarget_FsRevokeDuringShow(h: Long): Int = cs(h, 0).toInt()
    /**
     * Boolean words throughout this class read true for any nonzero value.
     */
    fun getDeliverHidden_FsRevokeDuringShow(h: Long): Boolean = cs(h, 1) != 0L
    fun asFsReleaseLoaded(h: Long): FsReleaseLoadedV = FsReleaseLoadedV(h)
    fun getTarget_FsReleaseLoaded(h: Long): Int = cs(h, 0).toInt()
    fun asFsDestroyPre(h: Long): FsDestroyPreV = FsDestroyPreV(h)
    fun getTarget_FsDestroyPre(h: Long): Int = cs(h, 0).toInt()
    /**
     * Words 1, 2 and 4 are plain flags, while word 3 is an optional boxed time. The flags are
     * never followed through boxed.
     */
    fun getCloseMetric_FsDestroyPre(h: Long): Boolean = cs(h, 1) != 0L
    fun getQueuedFailed_FsDestroyPre(h: Long): Boolean = cs(h, 2) != 0L
    fun getHasMethodLoadMs_FsDestroyPre(h: Long): Boolean = cs(h, 3) != 0L
    fun getMethodLoadMs_FsDestroyPre(h: Long): Long {
        val s = cs(h, 3); return if (s == 0L) 0L else boxed(h, s)
    }
    fun getReportExpiry_FsDestroyPre(h: Long): Boolean = cs(h, 4) != 0L
    fun asFsDestroyPost(h: Long): FsDestroyPostV = FsDestroyPostV(h)
    fun getTarget_FsDestroyPost(h: Long): Int = cs(h, 0).toInt()
    fun getDeposited_FsDestroyPost(h: Long): Boolean = cs(h, 1) != 0L
    fun asFsAdoptNotReady(h: Long): FsAdoptNotReadyV = FsAdoptNotReadyV(h)
    fun getTarget_FsAdoptNotReady(h: Long): Int = cs(h, 0).toInt()
    fun getFillId_FsAdoptNotReady(h: Long): Int = cs(h, 1).toInt()
    fun asFsLoadedExpired(h: Long): FsLoadedExpiredV = FsLoadedExpiredV(h)
    fun getTarget_FsLoadedExpired(h: Long): Int = cs(h, 0).toInt()
    fun asEventPost(h: Long): EventPostV = EventPostV(h)
    fun getTarget_EventPost(h: Long): Int = cs(h, 0).toInt()
    fun getPostId_EventPost(h: Long): Int = cs(h, 1).toInt()
    /**
     * The url is a required string slot in word 2, decoded from the tail on each call.
     */
    fun getUrl_EventPost(h: Long): String = str(cs(h, 2))
    /**
     * Word 3 can be read in three ways. getBody copies the bytes, bodySlice shares them without
     * copying, and bodyText decodes them as UTF-8. All three resolve the same span through range.
     */
    fun getBody_EventPost(h: Long): ByteArray = bytes(cs(h, 3))
    fun bodySlice_EventPost(h: Long): ByteBuffer = slice(cs(h, 3))
    fun bodyText_EventPost(h: Long): String = str(cs(h, 3))
    fun getHasSdkSpliceAt_EventPost(h: Long): Boolean = co(h, 4) != 0L
    /**
     * Word 4 is optional and read with co, so a payload that ends before it reports no splice
     * point and 0. A nonzero word is a slot to the boxed Int.
     */
    fun getSdkSpliceAt_EventPost(h: Long): Int { val s = co(h, 4); return (if (s == 0L) 0L else boxed(h, s)).toInt() }
    fun getHasPersistLines_EventPost(h: Long): Boolean = co(h, 5) != 0L
    /**
     * The size of an optional list is read with co. An absent list, or a payload that ends before
     * word 5, gives size 0, so a loop up to this size reads nothing.
     */
    fun getPersistLinesSize_EventPost(h: Long): Int = (co(h, 5) ushr 32).toInt()
    /**
     * Each element word is itself a string slot. element checks i against the count before str
     * resolves it.
     */
    fun persistLines_EventPost(h: Long, i: Int): String = str(element(h, co(h, 5), i))
    fun asEventPostSettle(h: Long): EventPostSettleV = EventPostSettleV(h)
    fun getTarget_EventPostSettle(h: Long): Int = cs(h, 0).toInt()
    fun getPostId_EventPostSettle(h: Long): Int = cs(h, 1).toInt()
    fun getPersist_EventPostSettle(h: Long): Boolean = cs(h, 2) != 0L
    fun asConfigureEventRetry(h: Long): ConfigureEventRetryV = ConfigureEventRetryV(h)
    fun getTarget_ConfigureEventRetry(h: Long): Int = cs(h, 0).toInt()
    /**
     * The retry settings are plain words: maxRetries is narrowed to Int, while baseDelayMs and
     * maxPendingBytes stay 64-bit.
     */
    fun getMaxRetries_ConfigureEventRetry(h: Long): Int = cs(h, 1).toInt()
    fun getBaseDelayMs_ConfigureEventRetry(h: Long): Long = cs(h, 2)
    fun getMaxPendingBytes_ConfigureEventRetry(h: Long): Long = cs(h, 3)
    fun asMetricsPost(h: Long): MetricsPostV = MetricsPostV(h)
    fun getTarget_MetricsPost(h: Long): Int = cs(h, 0).toInt()
    fun getPostId_MetricsPost(h: Long): Int = cs(h, 1).toInt()
    fun getUrl_MetricsPost(h: Long): String = str(cs(h, 2))
    fun getBody_MetricsPost(h: Long): ByteArray = bytes(cs(h, 3))
    fun bodySlice_MetricsPost(h: Long): ByteBuffer = slice(cs(h, 3))
    fun bodyText_MetricsPost(h: Long): String = str(cs(h, 3))
    /**
     * Unlike EventPost, the splice point here is a required plain Int read with cs, not an
     * optional box.
     */
    fun getSdkSpliceAt_MetricsPost(h: Long): Int = cs(h, 4).toInt()
    fun asLifecycleWatch(h: Long): LifecycleWatchV = LifecycleWatchV(h)
    fun getTarget_LifecycleWatch(h: Long): Int = cs(h, 0).toInt()
    fun getOn_LifecycleWatch(h: Long): Boolean = cs(h, 1) != 0L
    fun asAuBidResponseParsed(h: Long): AuBidResponseParsedV = AuBidResponseParsedV(h)
    fun getTarget_AuBidResponseParsed(h: Long): Int = cs(h, 0).toInt()
    fun getOk_AuBidResponseParsed(h: Long): Boolean = cs(h, 1) != 0L
    fun getHasError_AuBidResponseParsed(h: Long): Boolean = cs(h, 2) != 0L
    /**
     * error is an inline string slot in word 2, and getHasError is simply that same word being
     * nonzero.
     */
    fun getError_AuBidResponseParsed(h: Long): String = str(cs(h, 2))
    fun getResponseId_AuBidResponseParsed(h: Long): String = str(cs(h, 3))
    /**
     * Token field. tokText decodes inline text when word 4 is negative, and otherwise asks
     * CoreTokens.textOf for the handle's text.
     */
    fun getAuctionPayload_AuBidResponseParsed(h: Long): String = tokText(cs(h, 4))
    /**
     * Returns the unresolved word. A negative value refers to inline text in this buffer; any
     * other value is what heldTok would pass to CoreTokens.hold.
     */
    fun getAuctionPayloadRef_AuBidResponseParsed(h: Long): Long = cs(h, 4)
    /**
     * The same word resolved to a CoreToken; a handle that cannot be held becomes CoreToken.EMPTY.
     */
    fun auctionPayloadHeld_AuBidResponseParsed(h: Long): CoreToken = heldTok(cs(h, 4))
    fun getHasArbiterAuctionPayload_AuBidResponseParsed(h: Long): Boolean = cs(h, 5) != 0L
    /**
     * Optional token: word 5 is a slot to a box holding the token word. When it is absent, the
     * text form passes 0 to CoreTokens.textOf, while the Held form returns CoreToken.EMPTY without
     * consulting CoreTokens.
     */
    fun getArbiterAuctionPayload_AuBidResponseParsed(h: Long): String { val s = cs(h, 5); return tokText(if (s == 0L) 0L else boxed(h, s)) }
    fun getArbiterAuctionPayloadRef_AuBidResponseParsed(h: Long): Long { val s = cs(h, 5); return if (s == 0L) 0L else boxed(h, s) }
    fun arbiterAuctionPayloadHeld_AuBidResponseParsed(h: Long): CoreToken { val s = cs(h, 5); return heldTok(if (s == 0L) 0L else boxed(h, s)) }
    fun getHasNbr_AuBidResponseParsed(h: Long): Boolean = cs(h, 6) != 0L
    /**
     * nbr is an optional boxed Int; absent and a stored 0 both read 0.
     */
    fun getNbr_AuBidResponseParsed(h: Long): Int { val s = cs(h, 6); return (if (s == 0L) 0L else boxed(h, s)).toInt() }
    /**
     * seatCount is a plain Int in word 7, read separately from the seatNonbids list size held in
     * word 8.
     */
    fun getSeatCount_AuBidResponseParsed(h: Long): Int = cs(h, 7).toInt()
    fun getSeatNonbidsSize_AuBidResponseParsed(h: Long): Int = (cs(h, 8) ushr 32).toInt()
    /**
     * Each element word is a slot to a nested record. child turns it into a pointer that keeps
     * this command's upper bits.
     */
    fun seatNonbids_AuBidResponseParsed(h: Long, i: Int): AuSeatNonBidV = AuSeatNonBidV(child(h, element(h, cs(h, 8), i)))
    fun getParticipantsSize_AuBidResponseParsed(h: Long): Int = (cs(h, 9) ushr 32).toInt()
    fun participants_AuBidResponseParsed(h: Long, i: Int): AuParticipantV = AuParticipantV(child(h, element(h, cs(h, 9), i)))
    fun getBidsSize_AuBidResponseParsed(h: Long): Int = (cs(h, 10) ushr 32).toInt()
    fun bids_AuBidResponseParsed(h: Long, i: Int): AuBidViewV = AuBidViewV(child(h, element(h, cs(h, 10), i)))
    fun asPostBody(h: Long): PostBodyV = PostBodyV(h)
    fun getTarget_PostBody(h: Long): Int = cs(h, 0).toInt()
    fun getPostId_PostBody(h: Long): Int = cs(h, 1).toInt()
    fun getOk_PostBody(h: Long): Boolean = cs(h, 2) != 0L
    fun getBody_PostBody(h: Long): ByteArray = bytes(cs(h, 3))
    fun bodySlice_PostBody(h: Long): ByteBuffer = slice(cs(h, 3))
    fun bodyText_PostBody(h: Long): String = str(cs(h, 3))
    fun asEventPostReady(h: Long): EventPostReadyV = EventPostReadyV(h)
    fun getTarget_EventPostReady(h: Long): Int = cs(h, 0).toInt()
    fun getPostId_EventPostReady(h: Long): Int = cs(h, 1).toInt()
    fun getUrl_EventPostReady(h: Long): String = str(cs(h, 2))
    fun asMetricsPostReady(h: Long): MetricsPostReadyV = MetricsPostReadyV(h)
    fun getTarget_MetricsPostReady(h: Long): Int = cs(h, 0).toInt()
    fun getPostId_MetricsPostReady(h: Long): Int = cs(h, 1).toInt()
    fun getUrl_MetricsPostReady(h: Long): String = str(cs(h, 2))
    fun asMetricsGate(h: Long): MetricsGateV = MetricsGateV(h)
    fun getTarget_MetricsGate(h: Long): Int = cs(h, 0).toInt()
    fun getHasEndpoint_MetricsGate(h: Long): Boolean = cs(h, 1) != 0L
    /**
     * A required word holding raw IEEE 754 bits, decoded with Double.fromBits; it has no presence
     * test.
     */
    fun getGlobalRate_MetricsGate(h: Long): Double = Double.fromBits(cs(h, 2))
    fun getGatesSize_MetricsGate(h: Long): Int = (cs(h, 3) ushr 32).toInt()
    fun gates_MetricsGate(h: Long, i: Int): MetricGateWV = MetricGateWV(child(h, element(h, cs(h, 3), i)))
    fun asConfigParsed(h: Long): ConfigParsedV = ConfigParsedV(h)
    fun getTarget_ConfigParsed(h: Long): Int = cs(h, 0).toInt()
    fun getOk_ConfigParsed(h: Long): Boolean = cs(h, 1) != 0L
    fun getConfigId_ConfigParsed(h: Long): Int = cs(h, 2).toInt()
    /**
     * The view bytes can be copied, sliced or decoded. Only the slice shares buf's bytes; the
     * other two build new objects.
     */
    fun getView_ConfigParsed(h: Long): ByteArray = bytes(cs(h, 3))
    fun viewSlice_ConfigParsed(h: Long): ByteBuffer = slice(cs(h, 3))
    fun viewText_ConfigParsed(h: Long): String = str(cs(h, 3))
    fun getHasConfigPayload_ConfigParsed(h: Long): Boolean = cs(h, 4) != 0L
    /**
     * An optional boxed token. When absent, tokText receives 0, and the Held variant returns
     * CoreToken.EMPTY.
     */
    fun getConfigPayload_ConfigParsed(h: Long): String { val s = cs(h, 4); return tokText(if (s == 0L) 0L else boxed(h, s)) }
    fun getConfigPayloadRef_ConfigParsed(h: Long): Long { val s = cs(h, 4); return if (s == 0L) 0L else boxed(h, s) }
    fun configPayloadHeld_ConfigParsed(h: Long): CoreToken { val s = cs(h, 4); return heldTok(if (s == 0L) 0L else boxed(h, s)) }
    fun getAttemptPayloadsSize_ConfigParsed(h: Long): Int = (cs(h, 5) ushr 32).toInt()
    /**
     * The element words of this list are the token words themselves, not slots to boxes, so they
     * go straight to tokText or heldTok, or back to the caller raw.
     */
    fun attemptPayloads_ConfigParsed(h: Long, i: Int): String = tokText(element(h, cs(h, 5), i))
    fun attemptPayloadsRef_ConfigParsed(h: Long, i: Int): Long = element(h, cs(h, 5), i)
    fun attemptPayloadsHeld_ConfigParsed(h: Long, i: Int): CoreToken = heldTok(element(h, cs(h, 5), i))
    fun asConfigEnvelopeParsed(h: Long): ConfigEnvelopeParsedV = ConfigEnvelopeParsedV(h)
    fun getTarget_ConfigEnvelopeParsed(h: Long): Int = cs(h, 0).toInt()
    fun getPresent_ConfigEnvelopeParsed(h: Long): Boolean = cs(h, 1) != 0L

    fun getHasMalformed_ConfigEnvelopeParsed(handle: Long): Boolean = cs(handle, 2) != 0L

    /**
     * Declared String?, yet str always returns a String, so an absent value decodes as an empty
     * string. Use getHasMalformed_ConfigEnvelopeParsed to detect absence.
     */
    fun getMalformed_ConfigEnvelopeParsed(handle: Long): String? = str(cs(handle, 2))

    /**
     * revisionVersion is a plain required 64-bit word.
     */
    fun getRevisionVersion_ConfigEnvelopeParsed(handle: Long): Long = cs(handle, 3)

    fun getHasRevisionHash_ConfigEnvelopeParsed(handle: Long): Boolean = co(handle, 4) != 0L

    /**
     * co returns 0 for an absent hash or for a payload that ends before word 4, and str(0) then
     * returns an empty String, not null.
     */
    fun getRevisionHash_ConfigEnvelopeParsed(handle: Long): String? = str(co(handle, 4))

    fun getHasRevisionAlgorithm_ConfigEnvelopeParsed(handle: Long): Boolean = co(handle, 5) != 0L

    /**
     * Reads 0 both when the field is absent and when a 0 was stored. Only
     * getHasRevisionAlgorithm_ConfigEnvelopeParsed separates the two.
     */
    fun getRevisionAlgorithm_ConfigEnvelopeParsed(handle: Long): Int {
        val s = co(handle, 5)
        return (if (s != 0L) boxed(handle, s) else 0L).toInt()
    }

    fun getHasParsed_ConfigEnvelopeParsed(handle: Long): Boolean = co(handle, 6) != 0L

    /**
     * Unlike the scalar getters, this passes the slot to child without testing for zero, so check
     * getHasParsed_ConfigEnvelopeParsed first.
     */
    fun getParsed_ConfigEnvelopeParsed(handle: Long): ConfigParsedWV = ConfigParsedWV(child(handle, co(handle, 6)))

    fun asBidRequestBuilt(handle: Long): BidRequestBuiltV = BidRequestBuiltV(handle)

    fun getTarget_BidRequestBuilt(handle: Long): Int = cs(handle, 0).toInt()

    fun getOk_BidRequestBuilt(handle: Long): Boolean = cs(handle, 1) != 0L

    /**
     * bytes and slice return non-null values: for a zero slot, a zero-length array or buffer.
     */
    fun getBody_BidRequestBuilt(handle: Long): ByteArray? = bytes(cs(handle, 2))

    fun bodySlice_BidRequestBuilt(handle: Long): ByteBuffer? = slice(cs(handle, 2))

    fun bodyText_BidRequestBuilt(handle: Long): String? = str(cs(handle, 2))

    fun asArbiterRequestBuilt(handle: Long): ArbiterRequestBuiltV = ArbiterRequestBuiltV(handle)

    fun getTarget_ArbiterRequestBuilt(handle: Long): Int = cs(handle, 0).toInt()

    fun getOk_ArbiterRequestBuilt(handle: Long): Boolean = cs(handle, 1) != 0L

    fun getBody_ArbiterRequestBuilt(handle: Long): ByteArray? = bytes(cs(handle, 2))

    fun bodySlice_ArbiterRequestBuilt(handle: Long): ByteBuffer? = slice(cs(handle, 2))

    fun bodyText_ArbiterRequestBuilt(handle: Long): String? = str(cs(handle, 2))

    fun asArbiterResponseParsed(handle: Long): ArbiterResponseParsedV = ArbiterResponseParsedV(handle)

    fun getTarget_ArbiterResponseParsed(handle: Long): Int = cs(handle, 0).toInt()

    fun getOk_ArbiterResponseParsed(handle: Long): Boolean = cs(handle, 1) != 0L

    fun getPlatform_ArbiterResponseParsed(handle: Long): String? = str(cs(handle, 2))

    fun getHasPlatformName_ArbiterResponseParsed(handle: Long): Boolean = cs(handle, 3) != 0L

    /**
     * An optional string in word 3 read with cs; its presence test is that word being nonzero.
     */
    fun getPlatformName_ArbiterResponseParsed(handle: Long): String? = str(cs(handle, 3))

    fun getBidId_ArbiterResponseParsed(handle: Long): String? = str(cs(handle, 4))

    // The list slot keeps its element count in the upper 32 bits.
    fun getExtrasSize_ArbiterResponseParsed(handle: Long): Int = (cs(handle, 5) ushr 32).toInt()

    /**
     * The `index`-th entry of the extras list.
     */
    fun extras_ArbiterResponseParsed(handle: Long, index: Int): KvWV = KvWV(child(handle, element(handle, cs(handle, 5), index)))

    fun getHasInvalid_ArbiterResponseParsed(handle: Long): Boolean = co(handle, 6) != 0L

    /**
     * An optional boxed Boolean read through co. An absent value, a payload ending before word 6,
     * and a stored false all give false.
     */
    fun getInvalid_ArbiterResponseParsed(handle: Long): Boolean {
        val s = co(handle, 6)
        return (if (s == 0L) 0L else boxed(handle, s)) != 0L
    }

    fun asWireProbeTokEchoed(handle: Long): WireProbeTokEchoedV = WireProbeTokEchoedV(handle)

    fun getTarget_WireProbeTokEchoed(handle: Long): Int = cs(handle, 0).toInt()

    fun getHasText_WireProbeTokEchoed(handle: Long): Boolean = co(handle, 1) != 0L

    fun getText_WireProbeTokEchoed(handle: Long): String? = str(co(handle, 1))

    fun asPrivacyResolved(handle: Long): PrivacyResolvedV = PrivacyResolvedV(handle)

    fun getTarget_PrivacyResolved(handle: Long): Int = cs(handle, 0).toInt()

    fun getHasHasUserConsent_PrivacyResolved(handle: Long): Boolean = cs(handle, 1) != 0L

    /**
     * Shares slot 1 with getHasHasUserConsent_PrivacyResolved. boxed is only called when that slot is
     * nonzero.
     */
    fun getHasUserConsent_PrivacyResolved(handle: Long): Boolean {
        val s = cs(handle, 1)
        return (if (s == 0L) 0L else boxed(handle, s)) != 0L
    }

    /**
     * Despite the getHas prefix, this is not a presence test. It returns the PrivacySource code
     * stored in word 2, read unconditionally.
     */
    fun getHasUserConsentSource_PrivacyResolved(handle: Long): PrivacySource = enum(privacySourceValues, cs(handle, 2))

    fun getHasDoNotSell_PrivacyResolved(handle: Long): Boolean = cs(handle, 3) != 0L

    fun getDoNotSell_PrivacyResolved(handle: Long): Boolean {
        val s = cs(handle, 3)
        return (if (s == 0L) 0L else boxed(handle, s)) != 0L
    }

    fun getDoNotSellSource_PrivacyResolved(handle: Long): PrivacySource = enum(privacySourceValues, cs(handle, 4))

    fun getHasManualHasUserConsent_PrivacyResolved(handle: Long): Boolean = co(handle, 5) != 0L

    /**
     * The manual overrides in words 5 and 6 use co, so payloads that end earlier read as not set.
     * The consent and do-not-sell values in words 1 and 3 use cs and must be present.
     */
    fun getManualHasUserConsent_PrivacyResolved(handle: Long): Boolean {
        val s = co(handle, 5)
        return (if (s == 0L) 0L else boxed(handle, s)) != 0L
    }

    fun getHasManualDoNotSell_PrivacyResolved(handle: Long): Boolean = co(handle, 6) != 0L

    fun getManualDoNotSell_PrivacyResolved(handle: Long): Boolean {
        val s = co(handle, 6)
        return (if (s == 0L) 0L else boxed(handle, s)) != 0L
    }

    fun asHttpRetry(handle: Long): HttpRetryV = HttpRetryV(handle)

    fun getTarget_HttpRetry(handle: Long): Int = cs(handle, 0).toInt()

    fun getRequestId_HttpRetry(handle: Long): Int = cs(handle, 1).toInt()

    fun getDelayMs_HttpRetry(handle: Long): Long = cs(handle, 2)

    fun asHttpGiveUp(handle: Long): HttpGiveUpV = HttpGiveUpV(handle)

    fun getTarget_HttpGiveUp(handle: Long): Int = cs(handle, 0).toInt()

    fun getRequestId_HttpGiveUp(handle: Long): Int = cs(handle, 1).toInt()

    fun asInitStartRung(handle: Long): InitStartRungV = InitStartRungV(handle)

    fun getTarget_InitStartRung(handle: Long): Int = cs(handle, 0).toInt()

    /**
     * The rung code indexes initRungValues, the same table that InitCancelRung and InitConcluded
     * read.
     */
    fun getRung_InitStartRung(handle: Long): InitRung = enum(initRungValues, cs(handle, 1))

    fun getTimeoutMs_InitStartRung(handle: Long): Long = cs(handle, 2)

    fun asInitCancelRung(handle: Long): InitCancelRungV = InitCancelRungV(handle)

    fun getTarget_InitCancelRung(handle: Long): Int = cs(handle, 0).toInt()

    fun getRung_InitCancelRung(handle: Long): InitRung = enum(initRungValues, cs(handle, 1))

    fun asInitQuarantine(handle: Long): InitQuarantineV = InitQuarantineV(handle)

    fun getTarget_InitQuarantine(handle: Long): Int = cs(handle, 0).toInt()

    fun getOn_InitQuarantine(handle: Long): Boolean = cs(handle, 1) != 0L

    fun asInitConcluded(handle: Long): InitConcludedV = InitConcludedV(handle)

    fun getTarget_InitConcluded(handle: Long): Int = cs(handle, 0).toInt()

    fun getOk_InitConcluded(handle: Long): Boolean = cs(handle, 1) != 0L

    fun getHasRung_InitConcluded(handle: Long): Boolean = co(handle, 2) != 0L

    /**
     * An absent rung reaches enum as 0, so it cannot be told apart from a stored 0. Check
     * getHasRung_InitConcluded first.
     */
    fun getRung_InitConcluded(handle: Long): InitRung {
        val values = initRungValues
        val s = co(handle, 2)
        return enum(values, if (s != 0L) boxed(handle, s) else 0L)
    }

    fun getHasErrorCode_InitConcluded(handle: Long): Boolean = co(handle, 3) != 0L

    /**
     * An optional boxed Int read via co; absent and a stored 0 both read 0.
     */
    fun getErrorCode_InitConcluded(handle: Long): Int {
        val s = co(handle, 3)
        return (if (s != 0L) boxed(handle, s) else 0L).toInt()
    }

    fun asWaterfallPermit(handle: Long): WaterfallPermitV = WaterfallPermitV(handle)

    fun getTarget_WaterfallPermit(handle: Long): Int = cs(handle, 0).toInt()

    fun getPermitId_WaterfallPermit(handle: Long): Int = cs(handle, 1).toInt()

    fun getAllow_WaterfallPermit(handle: Long): Boolean = cs(handle, 2) != 0L

    fun getHasError_WaterfallPermit(handle: Long): Boolean = co(handle, 3) != 0L

    /**
     * child is called without a zero test, so read this only when getHasError_WaterfallPermit is true.
     */
    fun getError_WaterfallPermit(handle: Long): ErrorInfoV = ErrorInfoV(child(handle, co(handle, 3)))

    fun asWaterfallCommit(handle: Long): WaterfallCommitV = WaterfallCommitV(handle)

    fun getTarget_WaterfallCommit(handle: Long): Int = cs(handle, 0).toInt()

    fun getPermitId_WaterfallCommit(handle: Long): Int = cs(handle, 1).toInt()

    fun getAllow_WaterfallCommit(handle: Long): Boolean = cs(handle, 2) != 0L

    fun getHasError_WaterfallCommit(handle: Long): Boolean = co(handle, 3) != 0L

    /**
     * child runs without a zero test here as well, so check getHasError_WaterfallCommit first.
     */
    fun getError_WaterfallCommit(handle: Long): ErrorInfoV = ErrorInfoV(child(handle, co(handle, 3)))

    fun asPolicyExcludedBidders(handle: Long): PolicyExcludedBiddersV = PolicyExcludedBiddersV(handle)

    fun getTarget_PolicyExcludedBidders(handle: Long): Int = cs(handle, 0).toInt()

    // The list slot keeps its element count in the upper 32 bits.
    fun getNamesSize_PolicyExcludedBidders(handle: Long): Int = (cs(handle, 1) ushr 32).toInt()

    /**
     * The `index`-th string of the names list.
     */
    fun names_PolicyExcludedBidders(handle: Long, index: Int): String? = str(element(handle, cs(handle, 1), index))

    fun asNatNotifyExpired(handle: Long): NatNotifyExpiredV = NatNotifyExpiredV(handle)

    fun getTarget_NatNotifyExpired(handle: Long): Int = cs(handle, 0).toInt()

    fun getFillId_NatNotifyExpired(handle: Long): Int = cs(handle, 1).toInt()

    fun asNatLoadExpiredOnArrival(handle: Long): NatLoadExpiredOnArrivalV = NatLoadExpiredOnArrivalV(handle)

    fun getTarget_NatLoadExpiredOnArrival(handle: Long): Int = cs(handle, 0).toInt()

    fun getLoadId_NatLoadExpiredOnArrival(handle: Long): Int = cs(handle, 1).toInt()

    fun getFillId_NatLoadExpiredOnArrival(handle: Long): Int = cs(handle, 2).toInt()

    fun asNatTeardownAfterError(handle: Long): NatTeardownAfterErrorV = NatTeardownAfterErrorV(handle)

    fun getTarget_NatTeardownAfterError(handle: Long): Int = cs(handle, 0).toInt()

    fun getFillId_NatTeardownAfterError(handle: Long): Int = cs(handle, 1).toInt()

    /**
     * A required nested record: word 2 is passed to child with no presence test.
     */
    fun getError_NatTeardownAfterError(handle: Long): ErrorInfoV = ErrorInfoV(child(handle, cs(handle, 2)))

    fun asNatImpressionVerdict(handle: Long): NatImpressionVerdictV = NatImpressionVerdictV(handle)

    fun getTarget_NatImpressionVerdict(handle: Long): Int = cs(handle, 0).toInt()

    fun getFillId_NatImpressionVerdict(handle: Long): Int = cs(handle, 1).toInt()

    fun getAllow_NatImpressionVerdict(handle: Long): Boolean = cs(handle, 2) != 0L

    fun asNatReportExpiry(handle: Long): NatReportExpiryV = NatReportExpiryV(handle)

    fun getTarget_NatReportExpiry(handle: Long): Int = cs(handle, 0).toInt()

    fun getFillId_NatReportExpiry(handle: Long): Int = cs(handle, 1).toInt()

    /**
     * enum maps the slot value onto expirySourceValues.
     */
    fun getSource_NatReportExpiry(handle: Long): ExpirySource = enum(expirySourceValues, cs(handle, 2))

    /**
     * Word 3 is read as a plain flag.
     */
    fun getLoss205_NatReportExpiry(handle: Long): Boolean = cs(handle, 3) != 0L

    fun asOrchCreateMediator(handle: Long): OrchCreateMediatorV = OrchCreateMediatorV(handle)

    fun getTarget_OrchCreateMediator(handle: Long): Int = cs(handle, 0).toInt()

    fun getAttemptId_OrchCreateMediator(handle: Long): Int = cs(handle, 1).toInt()

    fun getMediatorName_OrchCreateMediator(handle: Long): String? = str(cs(handle, 2))

    fun getHasAdUnitDataJson_OrchCreateMediator(handle: Long): Boolean = cs(handle, 3) != 0L

    /**
     * Word 3 holds a slot to a boxed token word. A zero word means there is no ad unit data, and
     * it is passed on to tokText as 0.
     */
    fun getAdUnitDataJson_OrchCreateMediator(handle: Long): String? {
        val s = cs(handle, 3)
        return tokText(if (s != 0L) boxed(handle, s) else 0L)
    }

    /**
     * Returns the boxed token word itself, or 0 when absent, without resolving it.
     */
    fun getAdUnitDataJsonRef_OrchCreateMediator(handle: Long): Long {
        val s = cs(handle, 3)
        return if (s == 0L) 0L else boxed(handle, s)
    }

    /**
     * Absent data becomes heldTok(0), which is CoreToken.EMPTY, so the CoreToken? result is never
     * null.
     */
    fun adUnitDataJsonHeld_OrchCreateMediator(handle: Long): CoreToken? {
        val s = cs(handle, 3)
        return heldTok(if (s != 0L) boxed(handle, s) else 0L)
    }

    fun getHasFloorUsd_OrchCreateMediator(handle: Long): Boolean = cs(handle, 4) != 0L

    /**
     * The slot holds the raw IEEE 754 bits of a Double; for example, 0x4000000000000000 reads as
     * 2.0. An absent floor becomes 0L and so reads as 0.0, the same as a stored zero floor, so
     * getHasFloorUsd_OrchCreateMediator must be checked to tell them apart.
     */
    fun getFloorUsd_OrchCreateMediator(handle: Long): Double =
        Double.fromBits(cs(handle, 4).let { s -> if (s != 0L) boxed(handle, s) else 0L })

    fun getAuctionId_OrchCreateMediator(handle: Long): String? = str(cs(handle, 5))

    fun getOrchestrationId_OrchCreateMediator(handle: Long): String? = str(cs(handle, 6))

    /**
     * Words 7 to 9 are read with co, so a command whose header counts seven words reports all
     * three as absent. Words 3 and 4 use cs and must exist.
     */
    fun getHasMediatorAttemptPayload_OrchCreateMediator(handle: Long): Boolean = co(handle, 7) != 0L

    fun getMediatorAttemptPayload_OrchCreateMediator(handle: Long): String? {
        val s = co(handle, 7)
        return tokText(if (s != 0L) boxed(handle, s) else 0L)
    }

    fun getMediatorAttemptPayloadRef_OrchCreateMediator(handle: Long): Long {
        val s = co(handle, 7)
        return if (s == 0L) 0L else boxed(handle, s)
    }

    fun mediatorAttemptPayloadHeld_OrchCreateMediator(handle: Long): CoreToken? {
        val s = co(handle, 7)
        return heldTok(if (s != 0L) boxed(handle, s) else 0L)
    }

    fun getHasConfigPayload_OrchCreateMediator(handle: Long): Boolean = co(handle, 8) != 0L

    fun getConfigPayload_OrchCreateMediator(handle: Long): String? {
        val s = co(handle, 8)
        return tokText(if (s != 0L) boxed(handle, s) else 0L)
    }

    // Accessors that read fields from flat wire records: scalar, optional, boxed, enum, child and list values.
    @JvmName("getConfigPayloadRef_OrchCreateMediator") fun getConfigPayloadRef(record: Long): Long {
        val slot = co(record, 8)
        return if (slot == 0L) 0L else boxed(record, slot)
    }

    @JvmName("configPayloadHeld_OrchCreateMediator") fun configPayloadHeld(record: Long): CoreToken {
        val slot = co(record, 8)
        return heldTok(if (slot == 0L) 0L else boxed(record, slot))
    }

    /**
     * This shares its name and Long parameter with the Long.hasAdUnitName extension getter further
     * down. JvmName gives it a distinct JVM name carrying the command suffix.
     */
    @JvmName("getHasAdUnitName_OrchCreateMediator") fun getHasAdUnitName(record: Long): Boolean = co(record, 9) != 0L

    @JvmName("getAdUnitName_OrchCreateMediator") fun getAdUnitName(record: Long): String = str(co(record, 9))

    fun asOrchStartCloudx(record: Long): OrchStartCloudxV = OrchStartCloudxV(record)

    /**
     * No suffix and no JvmName: this reads word 0 of whatever command handle is passed.
     */
    fun getTarget(record: Long): Int = cs(record, 0).toInt()

    fun getAttemptId(record: Long): Int = cs(record, 1).toInt()

    @JvmName("getAuctionId_OrchStartCloudx") fun getAuctionId(record: Long): String = str(cs(record, 2))

    @JvmName("getOrchestrationId_OrchStartCloudx") fun getOrchestrationId(record: Long): String = str(cs(record, 3))

    /**
     * An optional token at word 4, tested with cs, so the word must be present; a nonzero word is
     * a slot to the boxed token word.
     */
    fun getHasMediatorAttemptPayload(record: Long): Boolean = cs(record, 4) != 0L

    @JvmName("getMediatorAttemptPayload_OrchStartCloudx") fun getMediatorAttemptPayload(record: Long): String {
        val slot = cs(record, 4)
        return tokText(if (slot == 0L) 0L else boxed(record, slot))
    }

    @JvmName("getMediatorAttemptPayloadRef_OrchStartCloudx") fun getMediatorAttemptPayloadRef(record: Long): Long {
        val slot = cs(record, 4)
        return if (slot == 0L) 0L else boxed(record, slot)
    }

    @JvmName("mediatorAttemptPayloadHeld_OrchStartCloudx") fun mediatorAttemptPayloadHeld(record: Long): CoreToken {
        val slot = cs(record, 4)
        return heldTok(if (slot == 0L) 0L else boxed(record, slot))
    }

    /**
     * budgetMs is a required plain 64-bit value in word 5.
     */
    fun getBudgetMs(record: Long): Long = cs(record, 5)

    fun asOrchDestroyCandidate(record: Long): OrchDestroyCandidateV = OrchDestroyCandidateV(record)

    fun getTarget_OrchDestroyCandidate(record: Long): Int = cs(record, 0).toInt()

    fun getAttemptId_OrchDestroyCandidate(record: Long): Int = cs(record, 1).toInt()

    /**
     * The reason code in word 2 indexes orchReleaseValues.
     */
    fun getReason(record: Long): OrchRelease = enum(orchReleaseValues, cs(record, 2))

    fun asOrchCancelAttempt(record: Long): OrchCancelAttemptV = OrchCancelAttemptV(record)

    fun getTarget_OrchCancelAttempt(record: Long): Int = cs(record, 0).toInt()

    fun getAttemptId_OrchCancelAttempt(record: Long): Int = cs(record, 1).toInt()

    fun asOrchRunArbiter(record: Long): OrchRunArbiterV = OrchRunArbiterV(record)

    fun getTarget_OrchRunArbiter(record: Long): Int = cs(record, 0).toInt()

    fun getArbitrationId(record: Long): Int = cs(record, 1).toInt()

    fun getOrchestrationId_OrchRunArbiter(record: Long): String = str(cs(record, 2))

    fun getHasToken(record: Long): Boolean = cs(record, 3) != 0L

    /**
     * An optional token at word 3. When absent, tokText receives 0, while tokenHeld gives
     * CoreToken.EMPTY.
     */
    fun getToken(record: Long): String {
        val slot = cs(record, 3)
        return tokText(if (slot == 0L) 0L else boxed(record, slot))
    }

    fun getTokenRef(record: Long): Long {
        val slot = cs(record, 3)
        return if (slot == 0L) 0L else boxed(record, slot)
    }

    fun tokenHeld(record: Long): CoreToken {
        val slot = cs(record, 3)
        return heldTok(if (slot == 0L) 0L else boxed(record, slot))
    }

    // The element count of a list sits in the high 32 bits of its slot.
    fun getBidsSize(record: Long): Int = (cs(record, 4) ushr 32).toInt()

    /**
     * The bids list elements are slots to nested records, each turned into a pointer by child
     * before being wrapped.
     */
    fun bids(record: Long, i: Int): ArbBidWV = ArbBidWV(child(record, element(record, cs(record, 4), i)))

    fun asOrchDeliver(record: Long): OrchDeliverV = OrchDeliverV(record)

    fun getTarget_OrchDeliver(record: Long): Int = cs(record, 0).toInt()

    fun getLoadId(record: Long): Int = cs(record, 1).toInt()

    fun getAttemptId_OrchDeliver(record: Long): Int = cs(record, 2).toInt()

    fun getOrigin(record: Long): OrchOrigin = enum(orchOriginValues, cs(record, 3))

    fun getHasPriceUsd(record: Long): Boolean = co(record, 4) != 0L

    /**
     * An optional price read via co. The box holds raw IEEE 754 bits, so absent and a stored 0.0
     * both read 0.0.
     */
    fun getPriceUsd(record: Long): Double {
        val slot = co(record, 4)
        return Double.fromBits(if (slot == 0L) 0L else boxed(record, slot))
    }

    @JvmName("getHasWinningBidderWire_OrchDeliver") fun getHasWinningBidderWire(record: Long): Boolean = co(record, 5) != 0L

    /**
     * co then str: a payload that ends before word 5 reads as an empty String.
     */
    @JvmName("getWinningBidderWire_OrchDeliver") fun getWinningBidderWire(record: Long): String = str(co(record, 5))

    fun asOrchFailed(record: Long): OrchFailedV = OrchFailedV(record)

    fun getTarget_OrchFailed(record: Long): Int = cs(record, 0).toInt()

    fun getLoadId_OrchFailed(record: Long): Int = cs(record, 1).toInt()

    /**
     * A required nested error record at word 2, followed with no zero test.
     */
    fun getError(record: Long): ErrorInfoV = ErrorInfoV(child(record, cs(record, 2)))

    fun asAdvStartLoad(record: Long): AdvStartLoadV = AdvStartLoadV(record)

    fun getTarget_AdvStartLoad(record: Long): Int = cs(record, 0).toInt()

    fun getLoadId_AdvStartLoad(record: Long): Int = cs(record, 1).toInt()

    /**
     * The load kind code in word 2 indexes advLoadKindValues; word 3 is a separate flag.
     */
    fun getKind(record: Long): AdvLoadKind = enum(advLoadKindValues, cs(record, 2))

    fun getOptimistic(record: Long): Boolean = cs(record, 3) != 0L

    fun asAdvCancelLoad(record: Long): AdvCancelLoadV = AdvCancelLoadV(record)

    fun getTarget_AdvCancelLoad(record: Long): Int = cs(record, 0).toInt()

    fun getLoadId_AdvCancelLoad(record: Long): Int = cs(record, 1).toInt()

    fun asAdvDisplay(record: Long): AdvDisplayV = AdvDisplayV(record)

    fun getTarget_AdvDisplay(record: Long): Int = cs(record, 0).toInt()

    fun getWrapperId(record: Long): Int = cs(record, 1).toInt()

    fun asAdvDestroyWrapper(record: Long): AdvDestroyWrapperV = AdvDestroyWrapperV(record)

    fun getTarget_AdvDestroyWrapper(record: Long): Int = cs(record, 0).toInt()

    fun getWrapperId_AdvDestroyWrapper(record: Long): Int = cs(record, 1).toInt()

    /**
     * The release reason indexes advReleaseValues, a different table from orchReleaseValues.
     */
    fun getReason_AdvDestroyWrapper(record: Long): AdvRelease = enum(advReleaseValues, cs(record, 2))

    fun asAdvNotifyLoaded(record: Long): AdvNotifyLoadedV = AdvNotifyLoadedV(record)

    fun getTarget_AdvNotifyLoaded(record: Long): Int = cs(record, 0).toInt()

    fun getWrapperId_AdvNotifyLoaded(record: Long): Int = cs(record, 1).toInt()

    fun asAdvNotifyLoadFailed(record: Long): AdvNotifyLoadFailedV = AdvNotifyLoadFailedV(record)

    fun getTarget_AdvNotifyLoadFailed(record: Long): Int = cs(record, 0).toInt()

    fun getError_AdvNotifyLoadFailed(record: Long): ErrorInfoV = ErrorInfoV(child(record, cs(record, 1)))

    fun asAdvRejected(record: Long): AdvRejectedV = AdvRejectedV(record)

    fun getTarget_AdvRejected(record: Long): Int = cs(record, 0).toInt()

    /**
     * The AdvReject code in word 1 indexes advRejectValues.
     */
    fun getReason_AdvRejected(record: Long): AdvReject = enum(advRejectValues, cs(record, 1))

    fun asAdvMetric(record: Long): AdvMetricV = AdvMetricV(record)

    fun getTarget_AdvMetric(record: Long): Int = cs(record, 0).toInt()

    /**
     * The metric kind in word 1 indexes advMetricKindValues; words 2 and 3 are optional and read
     * with co.
     */
    fun getKind_AdvMetric(record: Long): AdvMetricKind = enum(advMetricKindValues, cs(record, 1))

    fun getHasDurationMs_AdvMetric(record: Long): Boolean = co(record, 2) != 0L

    /**
     * An absent duration yields 0L, the same as a measured zero. Check getHasDurationMs_AdvMetric
     * first.
     */
    fun getDurationMs_AdvMetric(record: Long): Long {
        val slot = co(record, 2)
        return if (slot == 0L) 0L else boxed(record, slot)
    }

    fun getHasReason_AdvMetric(record: Long): Boolean = co(record, 3) != 0L

    /**
     * An absent reason passes 0 to enum, so it maps to whatever ordinal 0 is rather than to a
     * distinct missing value.
     */
    fun getReason_AdvMetric(record: Long): AdvPauseReason =
        enum(advPauseReasonValues, co(record, 3).let { if (it == 0L) 0L else boxed(record, it) })

    fun asAdvAdoptInstall(record: Long): AdvAdoptInstallV = AdvAdoptInstallV(record)

    fun getTarget_AdvAdoptInstall(record: Long): Int = cs(record, 0).toInt()

    /**
     * This shares its name and Long parameter with the Long.fillId extension getter, hence the
     * JvmName with the command suffix.
     */
    @JvmName("getFillId_AdvAdoptInstall") fun getFillId(record: Long): Int = cs(record, 1).toInt()

    fun getWrapperId_AdvAdoptInstall(record: Long): Int = cs(record, 2).toInt()

    fun asAdvRecordRenderFailure(record: Long): AdvRecordRenderFailureV = AdvRecordRenderFailureV(record)

    fun getTarget_AdvRecordRenderFailure(record: Long): Int = cs(record, 0).toInt()

    fun getWrapperId_AdvRecordRenderFailure(record: Long): Int = cs(record, 1).toInt()

    /**
     * From here on every reader uses ss, so record must point at a headerless nested record, not a
     * command. Word numbering starts again at 0 for each record layout.
     */
    fun getNetworkWire(record: Long): String = str(ss(record, 0))

    fun getNetworkName(record: Long): String = str(ss(record, 1))

    fun getNetworkLabel(record: Long): String = str(ss(record, 2))

    fun isWaterfall(record: Long): Boolean = ss(record, 3) != 0L

    /**
     * JvmName separates this from the Long.bidPayload getter, which has the same name, parameter
     * and result type. Word 4 is a required token word, not a box.
     */
    @JvmName("getBidPayload_AuWalkBid") fun getBidPayload(record: Long): String = tokText(ss(record, 4))

    @JvmName("getBidPayloadRef_AuWalkBid") fun getBidPayloadRef(record: Long): Long = ss(record, 4)

    @JvmName("bidPayloadHeld_AuWalkBid") fun bidPayloadHeld(record: Long): CoreToken = heldTok(ss(record, 4))

    @JvmName("getInvalidWaterfallSelection_AuWalkBid") fun getInvalidWaterfallSelection(record: Long): Boolean = ss(record, 5) != 0L

    /**
     * Words 6 to 8 are optional strings: nonzero means present, and each value getter returns an
     * empty String when its word is 0.
     */
    fun getHasWaterfallAdUnitId(record: Long): Boolean = ss(record, 6) != 0L

    fun getWaterfallAdUnitId(record: Long): String = str(ss(record, 6))

    fun getHasWaterfallFormat(record: Long): Boolean = ss(record, 7) != 0L

    fun getWaterfallFormat(record: Long): String = str(ss(record, 7))

    fun getHasWaterfallRevision(record: Long): Boolean = ss(record, 8) != 0L

    fun getWaterfallRevision(record: Long): String = str(ss(record, 8))

    /**
     * A required nested context: word 9 goes to child with no zero test.
     */
    fun getWinnerCtx(record: Long): AuctionCtxV = AuctionCtxV(child(record, ss(record, 9)))

    /**
     * Word 0 of a different layout from getNetworkWire above. Here it is an optional boxed Int, so
     * the handle must point at the matching record.
     */
    fun getHasStoredBid(record: Long): Boolean = ss(record, 0) != 0L

    fun getStoredBid(record: Long): Int = ss(record, 0).let { if (it == 0L) 0L else boxed(record, it) }.toInt()

    /**
     * A required nested error record at word 1, followed by an optional cause string at word 2.
     */
    fun getInfo(record: Long): ErrorInfoV = ErrorInfoV(child(record, ss(record, 1)))

    fun getHasCause(record: Long): Boolean = ss(record, 2) != 0L

    fun getCause(record: Long): String = str(ss(record, 2))

    /**
     * A two-word layout: a plain Int index in word 0 and an auOutcomeValues code in word 1.
     */
    fun getBidIndex(record: Long): Int = ss(record, 0).toInt()

    fun getOutcome(record: Long): AuOutcome = enum(auOutcomeValues, ss(record, 1))

    /**
     * A six-word layout: age, an auStageValues code, latency, an Int error code, an optional boxed
     * timeout and a format string.
     */
    fun getAgeMs(record: Long): Long = ss(record, 0)

    fun getStage(record: Long): AuStage = enum(auStageValues, ss(record, 1))

    fun getLatencyMs(record: Long): Long = ss(record, 2)

    fun getErrorCode(record: Long): Int = ss(record, 3).toInt()

    fun getHasTimeoutMs(record: Long): Boolean = ss(record, 4) != 0L

    /**
     * The timeout is optional and boxed; absent and a stored 0 both read 0.
     */
    fun getTimeoutMs(record: Long): Long = ss(record, 4).let { if (it == 0L) 0L else boxed(record, it) }

    fun getFormat(record: Long): String = str(ss(record, 5))

    /**
     * Layout: a bidder string, an optional boxed last-success age, two Ints and a list of nested
     * failure records.
     */
    fun getBidder(record: Long): String = str(ss(record, 0))

    fun getHasLastSuccessAgeMs(record: Long): Boolean = ss(record, 1) != 0L

    fun getLastSuccessAgeMs(record: Long): Long = ss(record, 1).let { if (it == 0L) 0L else boxed(record, it) }

    fun getLoadFailures(record: Long): Int = ss(record, 2).toInt()

    fun getRenderFailures(record: Long): Int = ss(record, 3).toInt()

    fun getFailuresSize(record: Long): Int = (ss(record, 4) ushr 32).toInt()

    /**
     * The list elements are slots to nested records, passed through child.
     */
    fun failures(record: Long, i: Int): AuFailureV = AuFailureV(child(record, element(record, ss(record, 4), i)))

    /**
     * Three required 64-bit words, read directly with no boxing.
     */
    fun getWallMs(record: Long): Long = ss(record, 0)

    fun getElapsedMs(record: Long): Long = ss(record, 1)

    fun getUptimeMs(record: Long): Long = ss(record, 2)

    /**
     * A three-word layout: a flag, a 64-bit value and another flag.
     */
    fun getBackgrounded(record: Long): Boolean = ss(record, 0) != 0L

    fun getStops(record: Long): Long = ss(record, 1)

    fun getKnown(record: Long): Boolean = ss(record, 2) != 0L

    /**
     * A layout with one field of each encoding across words 0 to 24. Scalars are stored directly,
     * strings and bytes as slots, enums as codes, optionals as zero or a slot, lists as count and
     * offset, and tokens as signed words.
     */
    fun getFBool(record: Long): Boolean = ss(record, 0) != 0L

    fun getFU8(record: Long): Int = ss(record, 1).toInt()

    fun getFU16(record: Long): Int = ss(record, 2).toInt()

    /**
     * toInt keeps the low 32 bits, so a u32 value of 4294967295 comes back as -1.
     */
    fun getFU32(record: Long): Int = ss(record, 3).toInt()

    // Typed readers that decode the fields of a flat wire record by reading its header words
    // and following their slots.
    val Long.fI32: Int get() = ss(this, 4).toInt()

    val Long.fI64: Long get() = ss(this, 5)

    /** The f64 field: the header word holds the raw IEEE-754 bits. */
    val Long.fF64: Double get() = java.lang.Double.longBitsToDouble(ss(this, 6))

    val Long.fStr: String get() = str(ss(this, 7))

    val Long.fBytes: ByteArray get() = bytes(ss(this, 8))

    /** The bytes field as a ByteBuffer over the record's region, without copying. */
    fun Long.fBytesSlice(): ByteBuffer = slice(ss(this, 8))

    /** The bytes field decoded as text. */
    fun Long.fBytesText(): String = str(ss(this, 8))

    /** A closed AdType field. */
    val Long.fClosed: AdType get() = enum(adTypeValues, ss(this, 9))

    /** Open ProbeKind fields, resolved against the known codes. */
    val Long.fOpenKnown: String get() = open(ProbeKindCodes.known, ss(this, 10))
    /**
     * Both open fields resolve against the same known list and differ only in their word. A
     * negative word carries inline text, which is how a code outside the list arrives.
     */
    val Long.fOpenUnknown: String get() = open(ProbeKindCodes.known, ss(this, 11))

    /** A nested struct field: the header word points at the child record. */
    val Long.fStruct: LatchV get() = LatchV(child(this, ss(this, 12)))

    // Optional fields: a zero header word means the value is absent.
    val Long.hasFOptSome: Boolean get()               { val word = ss(this, 13); return word != 0L }
    /**
     * str on a zero word returns an empty String, so check hasFOptSome first.
     */
    val Long.fOptSome: String get()                { val word = ss(this, 13); return str(word) }
    val Long.hasFOptNone: Boolean get()             { val word = ss(this, 14); return word != 0L }
    /**
     * An optional scalar behind a box; absent reads 0.
     */
    val Long.fOptNone: Long get()              { val word = ss(this, 14); return if (word == 0L) 0L else boxed(this, word) }
    val Long.hasFOptEnum: Boolean get()                 { val word = ss(this, 15); return word != 0L }
    /**
     * An absent enum passes 0 to enum and so resolves code 0 of adTypeValues; only hasFOptEnum
     * tells it apart from a stored 0.
     */
    val Long.fOptEnum: AdType get()            { val word = ss(this, 15); return enum(adTypeValues, if (word == 0L) 0L else boxed(this, word)) }
    val Long.hasFOptStruct: Boolean get()               { val word = ss(this, 16); return word != 0L }
    /**
     * No zero test before child, so an absent struct yields a ClockV whose pointer has a low half
     * of 0.
     */
    val Long.fOptStruct: ClockV get()          { val word = ss(this, 16); return ClockV(child(this, word)) }

    // List fields: the element count is the high 32 bits of the list word.
    val Long.fListSize: Int get()         { val word = ss(this, 17); return (word ushr 32).toInt() }
    /**
     * Integer list: the element words are the values themselves, narrowed with toInt.
     */
    fun Long.fList(i: Int): Int            { val word = ss(this, 17); return element(this, word, i).toInt() }

    val Long.fListStrSize: Int get()    { val word = ss(this, 18); return (word ushr 32).toInt() }
    /**
     * String list: each element word is a string slot passed to str.
     */
    fun Long.fListStr(i: Int): String       { val word = ss(this, 18); return str(element(this, word, i)) }

    val Long.fListStructSize: Int get()           { val word = ss(this, 19); return (word ushr 32).toInt() }
    /**
     * Struct list: each element word is a slot that child turns into a record pointer.
     */
    fun Long.fListStruct(i: Int): ClockV      { val word = ss(this, 19); return ClockV(child(this, element(this, word, i))) }

    val Long.fListOpenSize: Int get()      { val word = ss(this, 20); return (word ushr 32).toInt() }
    /**
     * Open-enum list: each element is a code or, when negative, inline text.
     */
    fun Long.fListOpen(i: Int): String         { val word = ss(this, 20); return open(ProbeKindCodes.known, element(this, word, i)) }

    val Long.hasFOptList: Boolean get()    { val word = ss(this, 21); return word != 0L }
    val Long.fOptListSize: Int get()        { val word = ss(this, 21); return (word ushr 32).toInt() }
    /**
     * Optional list: when absent, the word is 0 and the size reads 0. element still checks i, so
     * any index into an absent list throws when FLAT_CHECKS is on.
     */
    fun Long.fOptList(i: Int): String           { val word = ss(this, 21); return str(element(this, word, i)) }

    val Long.hasFOptListNone: Boolean get()    { val word = ss(this, 22); return word != 0L }
    val Long.fOptListNoneSize: Int get()        { val word = ss(this, 22); return (word ushr 32).toInt() }
    /**
     * This optional list's elements are returned as raw words.
     */
    fun Long.fOptListNone(i: Int): Long           { val word = ss(this, 22); return element(this, word, i) }

    // Token fields: read as text, as the raw slot reference, or as a held token.
    val Long.fTok: String get()                 { val word = ss(this, 23); return tokText(word) }
    /**
     * The raw signed token word; tokText and heldTok each resolve it according to its sign.
     */
    val Long.fTokRef: Long get()             { val word = ss(this, 23); return word }
    fun Long.fTokHeld(): CoreToken      { val word = ss(this, 23); return heldTok(word) }

    val Long.hasFOptTok: Boolean get()    { val word = ss(this, 24); return word != 0L }
    /**
     * Optional token: the word is a slot to a box holding the token word. When absent, this gives
     * tokText(0), while fOptTokHeld gives CoreToken.EMPTY.
     */
    val Long.fOptTok: String get()     { val word = ss(this, 24); return tokText(if (word != 0L) boxed(this, word) else 0L) }
    val Long.fOptTokRef: Long get()   { val word = ss(this, 24); return if (word == 0L) 0L else boxed(this, word) }
    fun Long.fOptTokHeld(): CoreToken { val word = ss(this, 24); return heldTok(if (word != 0L) boxed(this, word) else 0L) }

    /**
     * Layout: required strings at words 0 and 1, optional strings at words 2 to 8, each empty when
     * its word is 0, and an optional boxed token at word 9.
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
    val Long.configPayload: String get()      { val word = ss(this, 9); return tokText(if (word != 0L) boxed(this, word) else 0L) }
    val Long.configPayloadRef: Long get() { val word = ss(this, 9); return if (word == 0L) 0L else boxed(this, word) }
    fun Long.configPayloadHeld(): CoreToken { val word = ss(this, 9); return heldTok(if (word != 0L) boxed(this, word) else 0L) }

    /**
     * Layout: a nested context at word 0, three required token words at 1 to 3, and a nested
     * LatchV record at word 4.
     */
    val Long.ctx: AuctionCtxV get()             { val word = ss(this, 0); return AuctionCtxV(child(this, word)) }
    /**
     * A required token: the word is the token word itself with no box, unlike the optional tokens,
     * which go through boxed.
     */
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

    /**
     * Layout: an Int code, a message string, an optional boxed wire code and an optional boxed
     * token.
     */
    val Long.code: Int get()               { val word = ss(this, 0); return word.toInt() }
    val Long.message: String get()         { val word = ss(this, 1); return str(word) }
    val Long.hasWireCode: Boolean get()       { val word = ss(this, 2); return word != 0L }
    val Long.wireCode: Int get()        { val word = ss(this, 2); return (if (word != 0L) boxed(this, word) else 0L).toInt() }
    val Long.hasErrorConfigPayload: Boolean get() { val word = ss(this, 3); return word != 0L }
    val Long.errorConfigPayload: String get()      { val word = ss(this, 3); return tokText(if (word != 0L) boxed(this, word) else 0L) }
    val Long.errorConfigPayloadRef: Long get() { val word = ss(this, 3); return if (word == 0L) 0L else boxed(this, word) }
    fun Long.errorConfigPayloadHeld(): CoreToken { val word = ss(this, 3); return heldTok(if (word != 0L) boxed(this, word) else 0L) }

    /**
     * Layout: an Int id, an auction id string, adTypeValues and fillSourceValues codes, two 64-bit
     * times, two flags, an optional string and a nested telemetry record.
     */
    val Long.fillId: Int get()           { val word = ss(this, 0); return word.toInt() }
    val Long.fillAuctionId: String get()  { val word = ss(this, 1); return str(word) }
    val Long.adType: AdType get()      { val word = ss(this, 2); return enum(adTypeValues, word) }
    val Long.source: FillSource get()    { val word = ss(this, 3); return enum(fillSourceValues, word) }
    val Long.createdAtMs: Long get()  { val word = ss(this, 4); return word }
    val Long.ttlMs: Long get()           { val word = ss(this, 5); return word }
    val Long.bidDeadlineBinding: Boolean get() { val word = ss(this, 6); return word != 0L }
    val Long.inFlight: Boolean get()    { val word = ss(this, 7); return word != 0L }
    val Long.hasWinningBidderWire: Boolean get()   { val word = ss(this, 8); return word != 0L }
    val Long.winningBidderWire: String get()  { val word = ss(this, 8); return str(word) }
    /**
     * A required nested record at word 9, followed with no zero test.
     */
    val Long.telemetry: FillTelemetryV get()           { val word = ss(this, 9); return FillTelemetryV(child(this, word)) }

    val Long.globalEnabled: Boolean get()             { val word = ss(this, 0); return word != 0L }
    val Long.adUnitEnabled: Boolean get()             { val word = ss(this, 1); return word != 0L }
    val Long.commitRateFloorPct: Int get()             { val word = ss(this, 2); return word.toInt() }
    val Long.cacheEnabled: Boolean get()             { val word = ss(this, 3); return word != 0L }
    val Long.hasPublisherTargeting: Boolean get()  { val word = ss(this, 4); return word != 0L }
    val Long.hasAdTypeUnknown: Boolean get() { val word = ss(this, 5); return word != 0L }
    /**
     * An optional boxed Boolean. Absent and a stored false both read false, so hasAdTypeUnknown
     * separates three states.
     */
    val Long.adTypeUnknown: Boolean get()  { val word = ss(this, 5); return (if (word == 0L) 0L else boxed(this, word)) != 0L }

    /**
     * A seven-word layout: two flags, three Ints, a flag and a final Int.
     */
    val Long.hasFill: Boolean get()        { val word = ss(this, 0); return word != 0L }
    val Long.preloadInFlight: Boolean get()         { val word = ss(this, 1); return word != 0L }
    val Long.created: Int get()              { val word = ss(this, 2); return word.toInt() }
    val Long.committed: Int get()            { val word = ss(this, 3); return word.toInt() }
    val Long.expiredUnused: Int get()          { val word = ss(this, 4); return word.toInt() }
    val Long.autoDisabled: Boolean get()              { val word = ss(this, 5); return word != 0L }
    val Long.activeLoads: Int get()            { val word = ss(this, 6); return word.toInt() }

    /**
     * Flags at words 0 to 3, an Int at word 4, and two optional boxed Booleans at words 5 and 6.
     */
    val Long.cachedReady: Boolean get()             { val word = ss(this, 0); return word != 0L }
    val Long.cachedExpired: Boolean get()           { val word = ss(this, 1); return word != 0L }
    val Long.parkedExpired: Boolean get()            { val word = ss(this, 2); return word != 0L }
    val Long.parkedTypeOk: Boolean get()               { val word = ss(this, 3); return word != 0L }
    val Long.maxConcurrent: Int get()            { val word = ss(this, 4); return word.toInt() }
    val Long.hasParkedNotReadyExternal: Boolean get() { val word = ss(this, 5); return word != 0L }
    /**
     * false covers both absent and a stored false; hasParkedNotReadyExternal tells them apart.
     */
    val Long.parkedNotReadyExternal: Boolean get()      { val word = ss(this, 5); return (if (word == 0L) 0L else boxed(this, word)) != 0L }
    val Long.hasParkedNotReady: Boolean get()          { val word = ss(this, 6); return word != 0L }
    val Long.parkedNotReady: Boolean get()   { val word = ss(this, 6); return (if (word == 0L) 0L else boxed(this, word)) != 0L }

    /**
     * Words 0 to 12 are optional strings, and each getter returns an empty String when its word is
     * 0.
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

    // Extension reads over wire
    // header slots: presence flags, strings, numbers, nested tokens, enums and repeated elements.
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
     * Two Int counts, followed by a sum stored as raw IEEE 754 bits.
     */
    val Long.attemptCount: Int get() = ss(this, 0).toInt()

    val Long.attemptLoadCount: Int get() = ss(this, 1).toInt()

    val Long.attemptLoadPriceSum: Double get() = Double.fromBits(ss(this, 2))

    /**
     * Required token words at 0 and 2, with an outcome code between them.
     */
    val Long.outcomeBidPayload: String get() = tokText(ss(this, 0))

    val Long.outcomeBidPayloadRef: Long get() = ss(this, 0)

    fun Long.outcomeBidPayloadHeld(): CoreToken = heldTok(ss(this, 0))

    /**
     * The outcome code indexes telemetryOutcomeValues.
     */
    val Long.outcome: TelemetryOutcome get() = enum(telemetryOutcomeValues, ss(this, 1))

    val Long.outcomeAuctionPayload: String get() = tokText(ss(this, 2))

    val Long.outcomeAuctionPayloadRef: Long get() = ss(this, 2)

    fun Long.outcomeAuctionPayloadHeld(): CoreToken = heldTok(ss(this, 2))

    val Long.endpointUrl: String get() = str(ss(this, 0))

    val Long.eventJson: String get() = str(ss(this, 1))

    /**
     * Layout: a name string, followed by a rate stored as raw double bits.
     */
    val Long.name: String get() = str(ss(this, 0))

    val Long.sampleRate: Double get() = Double.fromBits(ss(this, 1))

    /**
     * Layout: a 64-bit interval, an Int queue size, rate bits and a list of nested rate records.
     */
    val Long.sendIntervalS: Long get() = ss(this, 0)

    val Long.maxQueue: Int get() = ss(this, 1).toInt()

    val Long.cfgSampleRate: Double get() = Double.fromBits(ss(this, 2))

    // The element count of a repeated field is kept in the upper 32 bits of its slot.
    val Long.ratesSize: Int get() = (ss(this, 3) ushr 32).toInt()

    /**
     * The list elements are slots to nested records, resolved through child.
     */
    fun Long.rates(i: Int): MetricRateV = MetricRateV(child(this, element(this, ss(this, 3), i)))

    /**
     * The bid layout spans words 0 to 23, mixing plain Ints, a boxed expiry, revenue bits, token
     * words, strings, flags, an enum, a nested player config and optional lists.
     */
    val Long.seatIndex: Int get() = ss(this, 0).toInt()

    /**
     * spanStart, spanLen, admStart and admLen are plain Ints. They are not slots and are never
     * added to tailAt in these readers.
     */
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

    /**
     * Required double bits, not boxed: zero bits read as 0.0, and there is no presence flag.
     */
    val Long.revenue: Double get() = Double.fromBits(ss(this, 7))

    val Long.viewBidPayload: String get() = tokText(ss(this, 8))

    val Long.viewBidPayloadRef: Long get() = ss(this, 8)

    fun Long.viewBidPayloadHeld(): CoreToken = heldTok(ss(this, 8))

    val Long.adaptercode: String get() = str(ss(this, 9))

    val Long.cloudxRendered: Boolean get() = ss(this, 10) != 0L

    val Long.invalidWaterfallSelection: Boolean get() = ss(this, 11) != 0L

    val Long.id: String get() = str(ss(this, 12))

    /**
     * The source code indexes admSourceValues.
     */
    val Long.admSource: AdmSource get() = enum(admSourceValues, ss(this, 13))

    val Long.hasAdmText: Boolean get() = ss(this, 14) != 0L

    val Long.admText: String get() = str(ss(this, 14))

    val Long.hasCrtype: Boolean get() = ss(this, 15) != 0L

    val Long.crtype: String get() = str(ss(this, 15))

    val Long.hasPlayerConfig: Boolean get() = ss(this, 16) != 0L

    /**
     * child runs without a zero test, so check hasPlayerConfig first.
     */
    val Long.playerConfig: PlayerConfigWV get() = PlayerConfigWV(child(this, ss(this, 16)))

    val Long.hasDealId: Boolean get() = ss(this, 17) != 0L

    val Long.dealId: String get() = str(ss(this, 17))

    val Long.hasCreativeId: Boolean get() = ss(this, 18) != 0L

    val Long.creativeId: String get() = str(ss(this, 18))

    val Long.hasMtype: Boolean get() = ss(this, 19) != 0L

    val Long.mtype: Int
        get() {
            // Only a nonzero slot is followed through boxed; absent and a stored 0 both read 0.
            val slot = ss(this, 19)
            return (if (slot != 0L) boxed(this, slot) else 0L).toInt()
        }

    val Long.mtypeInvalid: Boolean get() = ss(this, 20) != 0L

    val Long.hasAdomain: Boolean get() = ss(this, 21) != 0L

    /**
     * The size comes from the upper half of word 21, which is 0 when the list is absent, so
     * iterating up to it reads nothing.
     */
    val Long.adomainSize: Int get() = (ss(this, 21) ushr 32).toInt()

    fun Long.adomain(i: Int): String = str(element(this, ss(this, 21), i))

    val Long.hasArbiterBidPayload: Boolean get() = ss(this, 22) != 0L

    val Long.arbiterBidPayload: String
        get() {
            val slot = ss(this, 22)
            // When absent, 0 is passed to tokText, whereas arbiterBidPayloadHeld gives
            // CoreToken.EMPTY.
            return tokText(if (slot != 0L) boxed(this, slot) else 0L)
        }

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

    /**
     * Each element word is a slot to a nested key-value record.
     */
    fun Long.adapterExtras(i: Int): ExtraKvV = ExtraKvV(child(this, element(this, ss(this, 23), i)))

    /**
     * Layout: a key string, an extraKindValues code, an optional string s, a 64-bit n, double bits
     * d, a flag b and an optional json string. None of these getters consults kind.
     */
    val Long.key: String get() = str(ss(this, 0))

    val Long.kind: ExtraKind get() = enum(extraKindValues, ss(this, 1))

    val Long.hasS: Boolean get() = ss(this, 2) != 0L

    val Long.s: String get() = str(ss(this, 2))

    val Long.n: Long get() = ss(this, 3)

    val Long.d: Double get() = Double.fromBits(ss(this, 4))

    val Long.b: Boolean get() = ss(this, 5) != 0L

    val Long.hasJson: Boolean get() = ss(this, 6) != 0L

    val Long.json: String get() = str(ss(this, 6))

    /**
     * Seven optional strings at words 0 to 6, each empty when absent.
     */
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

    /**
     * Layout: two double-bit words, an optional boxed Boolean, a flag, two optional strings, an
     * optional nested end card and a list of end cards.
     */
    val Long.closeDelayS: Double get() = Double.fromBits(ss(this, 0))

    val Long.skipDelayS: Double get() = Double.fromBits(ss(this, 1))

    val Long.hasMutedByDefault: Boolean get() = ss(this, 2) != 0L

    val Long.mutedByDefault: Boolean
        get() {
            val slot = ss(this, 2)
            // Absent and a stored false both read false; hasMutedByDefault separates them.
            return (if (slot == 0L) 0L else boxed(this, slot)) != 0L
        }

    val Long.clickableVideo: Boolean get() = ss(this, 3) != 0L

    val Long.hasPlayerCtaText: Boolean get() = ss(this, 4) != 0L

    val Long.playerCtaText: String get() = str(ss(this, 4))

    val Long.hasOrientation: Boolean get() = ss(this, 5) != 0L

    val Long.orientation: String get() = str(ss(this, 5))

    val Long.hasDec: Boolean get() = ss(this, 6) != 0L

    /**
     * child runs without a zero test, so check hasDec first.
     */
    val Long.dec: EndCardWV get() = EndCardWV(child(this, ss(this, 6)))

    val Long.cardsSize: Int get() = (ss(this, 7) ushr 32).toInt()

    /**
     * The elements are slots to nested end-card records.
     */
    fun Long.cards(i: Int): EndCardWV = EndCardWV(child(this, element(this, ss(this, 7), i)))

    /**
     * Required strings at words 0, 4 and 6 to 9, optional strings at 1 to 3, 5, 10 and 11, and
     * optional boxed Ints at 12 to 14.
     */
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

    val Long.deviceScreenW: Int
        get() {
            // Screen width, height and density share the boxed optional pattern; absent reads 0.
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

    // Typed accessors that read fields of flat wire records.
    abstract val buf: ByteBuffer
    /**
     * The base offset that child, str, bytes and slice add to the low 32 bits of each slot; every
     * slot is relative to it.
     */
    protected abstract val tailAt: Int

    /**
     * Maps a pointer to the byte offset of its record in buf. cs, co, ss, touch and Cmd.kind read
     * through it, while child and element call it only for the check it makes on the parent and
     * discard the result.
     */
    protected abstract fun at(ptr: Long): Int
    /**
     * An optional boxed double: the box holds raw bits, so absent reads 0.0, just like a stored
     * 0.0.
     */
    fun getScreenScale_SdkStableW(ptr: Long): Double { val ss = ss(ptr, 15); return Double.fromBits(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getHasDeviceCarrier_SdkStableW(ptr: Long): Boolean = ss(ptr, 16) != 0L
    fun getDeviceCarrier_SdkStableW(ptr: Long): String = str(ss(ptr, 16))
    fun getHasIsVirtualDevice_SdkStableW(ptr: Long): Boolean = ss(ptr, 17) != 0L
    /**
     * An optional boxed Boolean; absent reads false.
     */
    fun isVirtualDevice_SdkStableW(ptr: Long): Boolean { val ss = ss(ptr, 17); return (if (ss != 0L) boxed(ptr, ss) else 0L) != 0L }
    fun getHasAndroidApiLevel_SdkStableW(ptr: Long): Boolean = ss(ptr, 18) != 0L
    fun getAndroidApiLevel_SdkStableW(ptr: Long): Int { val ss = ss(ptr, 18); return (if (ss != 0L) boxed(ptr, ss) else 0L).toInt() }
    fun getHasAdapterApiVersion_SdkStableW(ptr: Long): Boolean = ss(ptr, 19) != 0L
    fun getAdapterApiVersion_SdkStableW(ptr: Long): Int { val ss = ss(ptr, 19); return (if (ss != 0L) boxed(ptr, ss) else 0L).toInt() }
    /**
     * Layout: an optional string, an optional boxed Int, an optional string, an optional boxed
     * Int, two optional boxed Longs and a flag.
     */
    fun getHasDeviceUa_SdkLiveW(ptr: Long): Boolean = ss(ptr, 0) != 0L
    fun getDeviceUa_SdkLiveW(ptr: Long): String = str(ss(ptr, 0))
    fun getHasDeviceConnectionType_SdkLiveW(ptr: Long): Boolean = ss(ptr, 1) != 0L
    fun getDeviceConnectionType_SdkLiveW(ptr: Long): Int { val ss = ss(ptr, 1); return (if (ss != 0L) boxed(ptr, ss) else 0L).toInt() }
    fun getHasAndroidWebViewVersion_SdkLiveW(ptr: Long): Boolean = ss(ptr, 2) != 0L
    fun getAndroidWebViewVersion_SdkLiveW(ptr: Long): String = str(ss(ptr, 2))
    fun getHasGeoUtcoffset_SdkLiveW(ptr: Long): Boolean = ss(ptr, 3) != 0L
    fun getGeoUtcoffset_SdkLiveW(ptr: Long): Int { val ss = ss(ptr, 3); return (if (ss != 0L) boxed(ptr, ss) else 0L).toInt() }
    fun getHasAppUptimeMs_SdkLiveW(ptr: Long): Boolean = ss(ptr, 4) != 0L
    fun getAppUptimeMs_SdkLiveW(ptr: Long): Long { val ss = ss(ptr, 4); return if (ss != 0L) boxed(ptr, ss) else 0L }
    fun getHasAppUptimeWallMs_SdkLiveW(ptr: Long): Boolean = ss(ptr, 5) != 0L
    fun getAppUptimeWallMs_SdkLiveW(ptr: Long): Long { val ss = ss(ptr, 5); return if (ss != 0L) boxed(ptr, ss) else 0L }
    fun getDnsFiltered_SdkLiveW(ptr: Long): Boolean = ss(ptr, 6) != 0L
    /**
     * Open enum against MetricNameCodes.known: either an index into it or, when negative, inline
     * text.
     */
    fun getName_MetricGateW(ptr: Long): String = open(MetricNameCodes.known, ss(ptr, 0))
    fun getRate_MetricGateW(ptr: Long): Double = Double.fromBits(ss(ptr, 1))
    /**
     * Layout: an Int id, two byte spans that can each be copied, sliced or decoded, an optional
     * boxed token and a list of token words.
     */
    fun getConfigId_ConfigParsedW(ptr: Long): Int = ss(ptr, 0).toInt()
    fun getView_ConfigParsedW(ptr: Long): ByteArray = bytes(ss(ptr, 1))
    fun viewSlice_ConfigParsedW(ptr: Long): ByteBuffer = slice(ss(ptr, 1))
    fun viewText_ConfigParsedW(ptr: Long): String = str(ss(ptr, 1))
    fun getRawJson_ConfigParsedW(ptr: Long): ByteArray = bytes(ss(ptr, 2))
    fun rawJsonSlice_ConfigParsedW(ptr: Long): ByteBuffer = slice(ss(ptr, 2))
    fun rawJsonText_ConfigParsedW(ptr: Long): String = str(ss(ptr, 2))
    fun getHasConfigPayload_ConfigParsedW(ptr: Long): Boolean = ss(ptr, 3) != 0L
    fun getConfigPayload_ConfigParsedW(ptr: Long): String { val ss = ss(ptr, 3); return tokText(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getConfigPayloadRef_ConfigParsedW(ptr: Long): Long { val ss = ss(ptr, 3); return if (ss != 0L) boxed(ptr, ss) else 0L }
    fun configPayloadHeld_ConfigParsedW(ptr: Long): CoreToken { val ss = ss(ptr, 3); return heldTok(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getAttemptPayloadsSize_ConfigParsedW(ptr: Long): Int = (ss(ptr, 4) ushr 32).toInt()
    /**
     * The list elements are token words used directly, with no box.
     */
    fun attemptPayloads_ConfigParsedW(ptr: Long, i: Int): String = tokText(element(ptr, ss(ptr, 4), i))
    fun attemptPayloadsRef_ConfigParsedW(ptr: Long, i: Int): Long = element(ptr, ss(ptr, 4), i)
    fun attemptPayloadsHeld_ConfigParsedW(ptr: Long, i: Int): CoreToken = heldTok(element(ptr, ss(ptr, 4), i))
    /**
     * Layout: an Int rank and two optional strings.
     */
    fun getRank_AuParticipant(ptr: Long): Int = ss(ptr, 0).toInt()
    fun getHasRound_AuParticipant(ptr: Long): Boolean = ss(ptr, 1) != 0L
    fun getRound_AuParticipant(ptr: Long): String = str(ss(ptr, 1))
    fun getHasLineItemId_AuParticipant(ptr: Long): Boolean = ss(ptr, 2) != 0L
    fun getLineItemId_AuParticipant(ptr: Long): String = str(ss(ptr, 2))
    /**
     * Layout: an optional string followed by an Int status code.
     */
    fun getHasImpId_AuNonBid(ptr: Long): Boolean = ss(ptr, 0) != 0L
    fun getImpId_AuNonBid(ptr: Long): String = str(ss(ptr, 0))
    fun getStatusCode_AuNonBid(ptr: Long): Int = ss(ptr, 1).toInt()
    fun getHasSeat_AuSeatNonBid(ptr: Long): Boolean = ss(ptr, 0) != 0L
    fun getSeat_AuSeatNonBid(ptr: Long): String = str(ss(ptr, 0))
    fun getNonbidsSize_AuSeatNonBid(ptr: Long): Int = (ss(ptr, 1) ushr 32).toInt()
    /**
     * The elements are slots to nested non-bid records.
     */
    fun nonbids_AuSeatNonBid(ptr: Long, i: Int): AuNonBidV = AuNonBidV(child(ptr, element(ptr, ss(ptr, 1), i)))
    fun getKey_KvW(ptr: Long): String = str(ss(ptr, 0))
    fun getValue_KvW(ptr: Long): String = str(ss(ptr, 1))
    fun getFormat_FormatCountW(ptr: Long): String = str(ss(ptr, 0))
    fun getCount_FormatCountW(ptr: Long): Int = ss(ptr, 1).toInt()
    /**
     * Layout: a required Int width and an optional boxed Int maximum height.
     */
    fun getW_AdaptiveW(ptr: Long): Int = ss(ptr, 0).toInt()
    fun getHasMaxHeight_AdaptiveW(ptr: Long): Boolean = ss(ptr, 1) != 0L
    fun getMaxHeight_AdaptiveW(ptr: Long): Int { val ss = ss(ptr, 1); return (if (ss != 0L) boxed(ptr, ss) else 0L).toInt() }
    fun getNuid_NeftaW(ptr: Long): String = str(ss(ptr, 0))
    fun getSessionId_NeftaW(ptr: Long): Int = ss(ptr, 1).toInt()
    fun getAdOpportunityId_NeftaW(ptr: Long): Int = ss(ptr, 2).toInt()
    fun getSessionStartTime_NeftaW(ptr: Long): Long = ss(ptr, 3)
    fun getNetwork_SignalFragmentW(ptr: Long): String = str(ss(ptr, 0))
    fun getJson_SignalFragmentW(ptr: Long): String = str(ss(ptr, 1))
    fun getAdUnitId_GwfFillW(ptr: Long): String = str(ss(ptr, 0))
    fun getCpm_GwfFillW(ptr: Long): Double = Double.fromBits(ss(ptr, 1))
    fun getPrecision_GwfFillW(ptr: Long): String = str(ss(ptr, 2))
    /**
     * Layout: three required strings, a key-value list, an arbKindValues code, then optional
     * fields at words 5 to 19, each present when its word is nonzero.
     */
    fun getBidId_ArbBidW(ptr: Long): String = str(ss(ptr, 0))
    fun getPlatform_ArbBidW(ptr: Long): String = str(ss(ptr, 1))
    fun getPlatformName_ArbBidW(ptr: Long): String = str(ss(ptr, 2))
    fun getExtrasSize_ArbBidW(ptr: Long): Int = (ss(ptr, 3) ushr 32).toInt()
    fun extras_ArbBidW(ptr: Long, i: Int): KvWV = KvWV(child(ptr, element(ptr, ss(ptr, 3), i)))
    /**
     * The slot word is mapped to an ArbKind through arbKindValues by enum().
     */
    fun getKind_ArbBidW(ptr: Long): ArbKind = enum(arbKindValues, ss(ptr, 4))
    fun getHasAdUnitId_ArbBidW(ptr: Long): Boolean = ss(ptr, 5) != 0L
    fun getAdUnitId_ArbBidW(ptr: Long): String = str(ss(ptr, 5))
    fun getHasNetworkName_ArbBidW(ptr: Long): Boolean = ss(ptr, 6) != 0L
    fun getNetworkName_ArbBidW(ptr: Long): String = str(ss(ptr, 6))
    fun getHasNetworkPlacement_ArbBidW(ptr: Long): Boolean = ss(ptr, 7) != 0L
    fun getNetworkPlacement_ArbBidW(ptr: Long): String = str(ss(ptr, 7))
    fun getHasRevenue_ArbBidW(ptr: Long): Boolean = ss(ptr, 8) != 0L
    /**
     * The optional boxed doubles at words 8, 14, 16, 17 and 19 all read 0.0 when absent.
     */
    fun getRevenue_ArbBidW(ptr: Long): Double { val ss = ss(ptr, 8); return Double.fromBits(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getHasAuctionPayload_ArbBidW(ptr: Long): Boolean = ss(ptr, 9) != 0L
    /**
     * For the optional boxed tokens at words 9 to 12, the text forms pass 0 to tokText when
     * absent, and the Held forms return CoreToken.EMPTY.
     */
    fun getAuctionPayload_ArbBidW(ptr: Long): String { val ss = ss(ptr, 9); return tokText(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getAuctionPayloadRef_ArbBidW(ptr: Long): Long { val ss = ss(ptr, 9); return if (ss != 0L) boxed(ptr, ss) else 0L }
    fun auctionPayloadHeld_ArbBidW(ptr: Long): CoreToken { val ss = ss(ptr, 9); return heldTok(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getHasBidPayload_ArbBidW(ptr: Long): Boolean = ss(ptr, 10) != 0L
    fun getBidPayload_ArbBidW(ptr: Long): String { val ss = ss(ptr, 10); return tokText(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getBidPayloadRef_ArbBidW(ptr: Long): Long { val ss = ss(ptr, 10); return if (ss != 0L) boxed(ptr, ss) else 0L }
    fun bidPayloadHeld_ArbBidW(ptr: Long): CoreToken { val ss = ss(ptr, 10); return heldTok(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getHasArbiterAuctionPayload_ArbBidW(ptr: Long): Boolean = ss(ptr, 11) != 0L
    fun getArbiterAuctionPayload_ArbBidW(ptr: Long): String { val ss = ss(ptr, 11); return tokText(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getArbiterAuctionPayloadRef_ArbBidW(ptr: Long): Long { val ss = ss(ptr, 11); return if (ss != 0L) boxed(ptr, ss) else 0L }
    fun arbiterAuctionPayloadHeld_ArbBidW(ptr: Long): CoreToken { val ss = ss(ptr, 11); return heldTok(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getHasArbiterBidPayload_ArbBidW(ptr: Long): Boolean = ss(ptr, 12) != 0L
    fun getArbiterBidPayload_ArbBidW(ptr: Long): String { val ss = ss(ptr, 12); return tokText(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getArbiterBidPayloadRef_ArbBidW(ptr: Long): Long { val ss = ss(ptr, 12); return if (ss != 0L) boxed(ptr, ss) else 0L }
    fun arbiterBidPayloadHeld_ArbBidW(ptr: Long): CoreToken { val ss = ss(ptr, 12); return heldTok(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getHasPrecision_ArbBidW(ptr: Long): Boolean = ss(ptr, 13) != 0L
    fun getPrecision_ArbBidW(ptr: Long): String = str(ss(ptr, 13))
    fun getHasPrice_ArbBidW(ptr: Long): Boolean = ss(ptr, 14) != 0L
    fun getPrice_ArbBidW(ptr: Long): Double { val ss = ss(ptr, 14); return Double.fromBits(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getHasPartnerName_ArbBidW(ptr: Long): Boolean = ss(ptr, 15) != 0L
    fun getPartnerName_ArbBidW(ptr: Long): String = str(ss(ptr, 15))
    fun getHasManualRevenueUsd_ArbBidW(ptr: Long): Boolean = ss(ptr, 16) != 0L
    fun getManualRevenueUsd_ArbBidW(ptr: Long): Double { val ss = ss(ptr, 16); return Double.fromBits(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getHasLastEcpm_ArbBidW(ptr: Long): Boolean = ss(ptr, 17) != 0L
    fun getLastEcpm_ArbBidW(ptr: Long): Double { val ss = ss(ptr, 17); return Double.fromBits(if (ss != 0L) boxed(ptr, ss) else 0L) }
    fun getHasLastPrecision_ArbBidW(ptr: Long): Boolean = ss(ptr, 18) != 0L
    fun getLastPrecision_ArbBidW(ptr: Long): String = str(ss(ptr, 18))
    fun getHasRevenuePerImpressionUsd_ArbBidW(ptr: Long): Boolean = ss(ptr, 19) != 0L
    fun getRevenuePerImpressionUsd_ArbBidW(ptr: Long): Double { val ss = ss(ptr, 19); return Double.fromBits(if (ss != 0L) boxed(ptr, ss) else 0L) }
}
