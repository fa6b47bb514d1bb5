package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.rustcore.RustCoreJni
import io.cloudx.sdk.internal.rustcore.tokens.CoreTokens
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Appends events into a single in-place binary batch and snapshots it into one owned
 * ByteArray.
 *
 * Layout:
 *   [HEADER =12 bytes][timestamped records grow up][contiguous var-data tail from tailBase up]
 *
 * Each record starts with an 8-byte header (tag short, nfields short, byteLen int) followed
 * by 8-byte slots. Var-data (strings/bytes) is appended contiguously in the tail region.
 * Writing records and data is a bump-pointer + direct ByteBuffer put — no per-value allocation.
 *
 * Held tokens are buffered in a simple [LongArray] and released on [reset] / [rollback].
 */
class FlatEventWriter(initialCapacity: Int = 16 * 1024) {
    /**
     * Byte offsets below assume the 12-byte header at 0: magic at 0, count at 4, tail offset at 8.
     */
    companion object {
        const val MAGIC = 0x43584231 // "CXB1"
        const val HEADER = 12 // magic+count+off

        // High bit set on a marked string slot.
        const val MARK = Long.MIN_VALUE

        /**
         * Little-endian so absolute puts here match the order used by snapshot.
         */
        private fun alloc(n: Int): ByteBuffer =
            ByteBuffer.allocateDirect(n).order(ByteOrder.LITTLE_ENDIAN)
    }

    /**
     * Replaced on every regrow; a reference taken before a generation change is stale.
     */
    var buffer: ByteBuffer = alloc(initialCapacity)
        private set
    var count = 0
        private set
    var generation = 0
        private set

    internal var writing = false
        private set

    // Boundary between the record region (below) and the var-data tail (above). A regrow
    // moves it to the middle of the new buffer and bumps [generation]; tail offsets handed
    // out are relative to it.
    private var tailBase: Int = initialCapacity / 2

    // Absolute write positions of the record region and the var-data tail.
    private var recEnd = HEADER
    /**
     * Tail data starts 8 bytes past tailBase, so the first relative offset handed out is 8, never
     * 0.
     */
    private var tailEnd = tailBase + 8
    private var held = LongArray(16) // tokens held until reset/rollback
    private var heldCount = 0

    // scratch for the pure ASCII string fast path; grown on demand
    private var ascii = ByteArray(256)

    internal fun end() {
        if (FLAT_CHECKS) writing = false
    }

    fun isEmpty() = count == 0

    /** Reset to empty, releasing held tokens (no realloc — reuse the buffer). */
    fun reset() {
        if (heldCount != 0) {
            RustCoreJni.tokRelease(held, heldCount)
            heldCount = 0
        }
        end()
        // tailBase keeps its post-regrow value, so a grown buffer is reused at full size.
        recEnd = HEADER
        tailEnd = tailBase + 8
        count = 0
    }

    /** Packs (recEnd, tail offset) for a later [rollback]. */
    fun posMark(): Long = (recEnd.toLong() shl 32) or (tailEnd.toLong() - tailBase.toLong())

    /** (count, heldCount) committed; a rollback releases tokens pushed after the mark. */
    fun countMark(): Long = (count.toLong() shl 32) or heldCount.toLong()

    /** Roll the writer back to marks captured with [posMark] and [countMark]. */
    fun rollback(pos: Long, counts: Long) {
        val hc = counts.toInt()
        // Only tokens booked after the mark are released; the copy puts them at index 0 for
        // tokRelease.
        if (heldCount > hc) RustCoreJni.tokRelease(held.copyOfRange(hc, heldCount), heldCount - hc)
        heldCount = hc; end()
        // tailEnd is rebuilt from the current tailBase, so a mark taken before a regrow still
        // lands correctly.
        recEnd = (pos ushr 32).toInt(); tailEnd = tailBase + pos.toInt(); count = (counts ushr 32).toInt()
    }

    /** Writes the header and returns the end of the used buffer. */
    fun finish(): Int {
        buffer.putInt(0, MAGIC)
        buffer.putInt(4, count)
        // Here the offset field is tailBase in this buffer; snapshot writes the compacted position
        // instead.
        buffer.putInt(8, tailBase)
        return tailEnd
    }

    /** Begin a record with three leading timestamp slots (current, elapsed realtime, uptime). */
    fun begin(tag: Int, fields: Int, t: TimeProviderService) {
        // The three timestamps count in nfields. Example: fields 2 gives nfields 5 and byteLen 48.
        beginRecord(tag, fields + 3)
        slot(t.currentTime())
        slot(t.elapsedRealtime())
        slot(t.uptimeMillis())
    }

    /** Write a record header (tag, nfields, byteLen). byteLen is always 8-aligned. */
    internal fun beginRecord(tag: Int, fields: Int) {
        if (FLAT_CHECKS) writing = true
        // byteLen includes the 8-byte header.
        val byteLen = 8 + fields * 8
        // One ensure covers all slots, so slot() does no bounds check; never write more slots than
        // declared.
        ensure(byteLen, 0)
        buffer.putShort(recEnd, tag.toShort())
        buffer.putShort(recEnd + 2, fields.toShort())
        buffer.putInt(recEnd + 4, byteLen)
        recEnd += 8
        count++
    }

    /** Write one 8-byte slot in the current record. */
    fun slot(v: Long) {
        buffer.putLong(recEnd, v)
        recEnd += 8
    }

    /**
     * Write a UTF-8 string into the var-data tail, returning (len<<32)|off, off relative
     * to tailBase.
     *
     * Fast path (pure ASCII): one pass copies chars into the scratch ByteArray. Slow path:
     * UTF-8 encoder; unpaired surrogates become '?'. [ensure] runs before writing so the
     * buffer stays put for the whole string.
     */
    fun str(s: String): Long {
        val isAscii = s.indices.all { s[it] < '\u0080' }
        if (isAscii) {
            // Room is ensured before any write, so buffer cannot be swapped mid-string.
            ensure(0, s.length)
            if (ascii.size < s.length) ascii = ByteArray(maxOf(s.length, ascii.size * 2))
            for (i in s.indices) ascii[i] = s[i].code.toByte()
            val off = tailEnd
            buffer.position(off); buffer.put(ascii, 0, s.length); tailEnd += s.length
            // Example: "hi" at relative offset 8 returns (2 shl 32) or 8.
            return (off.toLong() - tailBase) or (s.length.toLong() shl 32)
        }
        // Non-ASCII: at most 3 bytes per char.
        ensure(0, s.length * 3 + 1)
        val off = tailEnd
        var p = off
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c.code < 0x80) { buffer.put(p++, c.code.toByte()) }
            else if (c.code < 0x800) {
                buffer.put(p++, (0xC0 or (c.code shr 6)).toByte())
                buffer.put(p++, (0x80 or (c.code and 0x3F)).toByte())
            } else if (Character.isHighSurrogate(c)) {
                if (i + 1 < s.length && Character.isLowSurrogate(s[i + 1])) {
                    val cp = Character.toCodePoint(c, s[i + 1])
                    buffer.put(p++, (0xF0 or (cp shr 18)).toByte())
                    buffer.put(p++, (0x80 or ((cp shr 12) and 0x3F)).toByte())
                    buffer.put(p++, (0x80 or ((cp shr 6) and 0x3F)).toByte())
                    buffer.put(p++, (0x80 or (cp and 0x3F)).toByte())
                    // Skips the low surrogate already encoded.
                    i++
                } else buffer.put(p++, '?'.code.toByte())
            } else if (Character.isSurrogate(c)) buffer.put(p++, '?'.code.toByte())
            else {
                buffer.put(p++, (0xE0 or (c.code shr 12)).toByte())
                buffer.put(p++, (0x80 or ((c.code shr 6) and 0x3F)).toByte())
                buffer.put(p++, (0x80 or (c.code and 0x3F)).toByte())
            }
            i++
        }
        tailEnd = p
        // Length is in UTF-8 bytes, not chars.
        return (off.toLong() - tailBase) or ((p.toLong() - off.toLong()) shl 32)
    }

    /** Like [str], with the [MARK] bit set. */
    fun strMarked(s: String): Long {
        // Lengths stay below 2^31, so bit 63 of a plain str result is always clear.
        return str(s) or MARK
    }

    /** Write raw bytes into the var-data tail, same packing as [str]. */
    fun bytes(b: ByteArray): Long {

        ensure(0, b.size)
        val off = tailEnd
        // A duplicate leaves the shared buffer's position alone.
        val dup = buffer.duplicate()
        dup.position(off)
        dup.put(b, 0, b.size)
        tailEnd += b.size
        return (off.toLong() - tailBase) or (b.size.toLong() shl 32)
    }

    /**
     * Write a step token: holds it via [CoreTokens] and books it for release on reset/rollback.
     * When no hold is returned, the string is written as a marked string instead.
     */
    fun tok(s: String): Long {
        // Grows before the hold, so a held token can always be booked.
        if (heldCount == held.size) held = held.copyOf(held.size * 2)
        val out = CoreTokens.holdForStep(s)
        if (out == 0L) return strMarked(s) // no hold → verbatim, nothing booked
        held[heldCount++] = out
        // Returns the token itself, not a tail reference.
        return out
    }

    // ── placeholder backpatch ──
    // Values known only later are written into reserved tail slots by position.

    /** Reserve `n` zeroed 8-aligned slots in the tail; return the region's relative offset.
     *  Reused ByteBuffer bytes are not zero, so the slots are cleared here. */
    fun reserve(n: Int): Int {
        // The extra 8 bytes cover up to 7 bytes of alignment padding.
        ensure(0, n * 8 + 8) // room + alignment slack
        // Alignment is relative to tailBase, not to absolute position.
        while ((tailEnd - tailBase) % 8 != 0) buffer.put(tailEnd++, 0)
        val off = tailEnd - tailBase
        for (i in 0 until n) buffer.putLong(tailEnd + i * 8, 0L)
        tailEnd += n * 8
        return off
    }

    /** Write `v` into slot `k` of the region reserved at relative offset `at`. */
    fun patch(at: Int, k: Int, v: Long) { buffer.putLong(tailBase + at + k * 8, v) }

    /** Reserve one slot holding `v` and return it as a record reference. */
    fun boxed(v: Long): Long {
        val at = reserve(1)
        patch(at, 0, v)
        // Example: one slot gives a byte length of 8.
        return rec(at, 1)
    }

    // ── references into the tail ──
    // list packs (n<<32)|at; rec packs ((n*8)<<32)|at, with `at` relative to tailBase.

    fun list(at: Int, n: Int): Long = (n.toLong() shl 32) or at.toLong()

    /**
     * Example: rec(16, 3) gives (24 shl 32) or 16; list(16, 3) gives (3 shl 32) or 16.
     */
    fun rec(at: Int, n: Int): Long = (((n * 8L) shl 32) or at.toLong())

    /** Snapshot → owned LittleEndian ByteArray. Records up to recEnd (8-aligned), then the var-data tail. */
    fun snapshot(): ByteArray {
        // Includes the 8 skipped bytes, so relative tail offsets add directly to recAligned.
        val size = tailEnd - tailBase
        // Example: recEnd 36 rounds to 40.
        val recAligned = (recEnd + 7) and 7.inv()
        val bytes = ByteArray(recAligned + size)
        val dst = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        dst.putInt(0, MAGIC)
        dst.putInt(4, count)
        dst.putInt(8, recAligned)
        // copy records at HEADER..recEnd (padding stays 0)
        for (i in HEADER until recEnd) bytes[i] = buffer.get(i)
        // copy var-data right after aligned records
        for (i in 0 until size) bytes[recAligned + i] = buffer.get(tailBase + i)
        return bytes
    }

    internal fun tailBytesForTest(off: Int, into: ByteArray) {
        for (i in into.indices) into[i] = buffer.get(tailBase + off + i)
    }

    private fun ensure(rec: Int, data: Int) {
        var cap = buffer.capacity()
        // fits while records stay at & below tailBase and data inside [tailBase, cap)
        if (recEnd + rec <= tailBase && tailEnd + data <= cap) return
        // Double until records fit below the new boundary (cap / 2) and the tail fits above it.
        var nb: Int; do { cap *= 2; nb = cap / 2 } while (recEnd + rec > nb || (tailEnd - tailBase) + nb + data > cap)
        val n = alloc(cap)
        // Records keep their absolute positions, so recEnd and position marks stay valid.
        for (i in 0 until recEnd) n.put(i, buffer.get(i))
        val dlen = tailEnd - tailBase
        // The tail moves to the new boundary with its relative offsets unchanged.
        for (i in 0 until dlen) n.put(nb + i, buffer.get(tailBase + i))
        tailEnd = nb + dlen; tailBase = nb; buffer = n; generation++
    }
}
