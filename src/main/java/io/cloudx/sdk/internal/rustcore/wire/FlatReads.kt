package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.rustcore.tokens.CoreToken
import io.cloudx.sdk.internal.rustcore.tokens.CoreTokens
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

/**
 * Shared readers for a flat buffer. A record header holds the kind as an unsigned short at byte 0
 * and the payload word count as an unsigned short at byte 2. Eight-byte payload words start at
 * byte 8. Strings, lists and children live in a tail addressed from tailAt.
 */
internal abstract class FlatReads {
    protected fun range(off: Long, len: Long): Int {
        // Written as off > limit - len rather than off + len > limit so a huge len cannot overflow
        // the sum; len < 0 is tested first, so limit - len cannot overflow either.
        if (FLAT_CHECKS && (off < 0 || len < 0 || off > buf.limit() - len)) {
            throw FlatFormatException("span $off+$len")
        }
        // With checks on, off is at most limit, so this fits in an Int; with FLAT_CHECKS off, an
        // out-of-range off is truncated without any error.
        return off.toInt()
    }

    /**
     * Payload word k sits after the 8-byte header; for example, k = 2 reads bytes at(p)+24 to
     * at(p)+31.
     */
    protected fun cs(p: Long, k: Int): Long =
        buf.getLong(range(at(p) + 8L + k * 8L, 8))

    /**
     * Reads an optional word: k at or beyond the header's word count gives 0, the same as an
     * absent value, so a record with fewer words still decodes.
     */
    protected fun co(p: Long, k: Int): Long =
        if (k < (buf.getShort(at(p) + 2).toInt() and 0xFFFF)) cs(p, k) else 0L

    /**
     * Unlike cs, there is no header skip: word k is at at(p) + 8k, as used for list bodies and
     * boxed values.
     */
    protected fun ss(p: Long, k: Int): Long =
        buf.getLong(range(at(p) + k * 8L, 8))

    /**
     * Calls at(p) only for its check on the parent; the result is not used.
     */
    protected fun child(p: Long, slot: Long): Long {
        at(p) // check the parent
        val base = tailAt
        // Slot 0 maps to offset 0, not to tailAt, so an absent child keeps a zero low half.
        val offset = if (slot == 0L) 0L else base + (slot and 0xFFFFFFFFL)
        // Keeps p's upper 32 bits and replaces the low 32 with the tail offset. For example, p =
        // 0x7_00000040, tailAt = 0x100 and slot low half 0x20 give 0x7_00000120.
        return (p and 0xFFFFFFFFL.inv()) or offset
    }

    protected fun str(slot: Long): String {
        // The length is bits 32–62; bit 63 is masked off because a set sign bit marks inline text
        // in tokText, heldTok and open. For example, slot 0x80000005_00000010 gives len 5 at
        // tailAt + 16.
        val len = ((slot ushr 32) and 0x7FFFFFFF).toInt()
        val offset = range(tailAt + (slot and 0xFFFFFFFFL), len.toLong())
        // A heap buffer decodes straight from its array, which needs arrayOffset because offset is
        // an absolute buffer index. Other buffers go through a copy.
        return if (buf.hasArray()) String(buf.array(), buf.arrayOffset() + offset, len, Charsets.UTF_8)
        else String(bytes(slot), Charsets.UTF_8)
    }

    /**
     * Same slot layout as str: length in bits 32–62, tail offset in the low 32 bits. The result is
     * a fresh array.
     */
    protected fun bytes(slot: Long): ByteArray {
        val len = ((slot ushr 32) and 0x7FFFFFFF).toInt()
        val offset = range(tailAt + (slot and 0xFFFFFFFFL), len.toLong())
        // Absolute gets leave buf's position unchanged.
        return ByteArray(len) { buf.get(offset + it) }
    }

    /**
     * Returns a view of the slot's bytes, not a copy. Its position is 0 and its limit is len.
     */
    protected fun slice(slot: Long): ByteBuffer {
        val len = ((slot ushr 32) and 0x7FFFFFFF).toInt()
        val offset = range(tailAt + (slot and 0xFFFFFFFFL), len.toLong())
        // Works on a duplicate so buf's own position and limit are never moved.
        val dup = buf.duplicate()
        dup.position(offset)
        // range already ensured offset + len <= limit, so the position can be set first without
        // passing the duplicate's limit.
        dup.limit(offset + len)
        // read-only when the buffer has no backing array
        return dup.slice().let { if (buf.hasArray()) it else it.asReadOnlyBuffer() }.order(ByteOrder.LITTLE_ENDIAN)
    }

    /**
     * Unlike heldTok, slot 0 is handed to CoreTokens.textOf rather than mapped to empty.
     */
    protected fun tokText(slot: Long): String =
        if (slot < 0) str(slot) else CoreTokens.textOf(slot)

    /**
     * An optional scalar is stored out of line as word 0 of its child.
     */
    protected fun boxed(p: Long, slot: Long): Long = ss(child(p, slot), 0)

    /**
     * The list slot packs the element count in its upper 32 bits and the body's tail offset in the
     * low 32 bits.
     */
    protected fun element(p: Long, slot: Long, i: Int): Long {
        at(p) // check the parent
        if (FLAT_CHECKS && (i < 0 || i >= (slot ushr 32))) {
            throw FlatFormatException("list index $i")
        }
        // Each element is itself a slot relative to tailAt. Callers pass it back through child
        // with the same parent.
        return ss(child(p, slot), i)
    }

    /**
     * Closed enum: the slot must be an ordinal in [0, values.size). With checks off, a bad slot
     * fails with the array's own index exception.
     */
    protected fun <E> enum(values: Array<E>, slot: Long): E {
        if (FLAT_CHECKS && (slot < 0 || slot >= values.size)) {
            throw FlatFormatException("enum $slot")
        }
        return values[slot.toInt()]
    }

    /**
     * Open enum: a negative slot carries inline text for a value outside the list; otherwise the
     * slot is an index into values.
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
        val at = at(c.p)
        // The loop runs to the header's count, so every word present is visited and none past the
        // record.
        val n = buf.getShort(at + 2).toInt() and 0xFFFF
        var acc = 0L
        for (k in 0 until n) acc = acc xor cs(c.p, k)
        return acc
    }

    /** Resolves a token slot: inline text when negative, empty when zero, else a held token. */
    protected open fun heldTok(slot: Long): CoreToken {
        // A negative slot means inline text; heldTok, tokText and open share this rule.
        if (slot < 0) return CoreToken.of(str(slot))
        if (slot == 0L) return CoreToken.EMPTY
        // A token that cannot be held reads as EMPTY, so callers cannot tell it from slot 0.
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
        // Slot 0 means absent. A boxed 0 also reads 0, so hasWinner is the only way to tell the
        // two apart.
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
        // As with winner, an absent fillId and a stored 0 both read as 0; check hasFillId.
        val slot = co(p, 1)
        return (if (slot != 0L) boxed(p, slot) else 0L).toInt()
    }

    /** Views [this] as [CoordStatsReplyV]. */
    fun Cmd.asCoordStatsReply(): CoordStatsReplyV = CoordStatsReplyV(p)

    /** Reads `target` (at payload word 0). */
    val CoordStatsReplyV.target: Int get() = cs(p, 0).toInt()

    /** Reads `stats` (at payload word 1). */
    val CoordStatsReplyV.stats: CoordStatsV get() = CoordStatsV(child(p, cs(p, 1)))
}
