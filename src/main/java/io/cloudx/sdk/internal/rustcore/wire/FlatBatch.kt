package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.rustcore.CoreBackend
import io.cloudx.sdk.internal.rustcore.tokens.CoreToken
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The batch reader: a little-endian view over one batch — or, standalone, over the exact bytes a command produced.
 * It owns nothing: each view is a 64-bit value that carries the batch sequence and the byte offset, and when
 * [FLAT_CHECKS] is on, resolving a view against a later index of the batch throws [StaleViewException].
 */
internal class FlatBatch private constructor(
  /** The live backend in the drive path; null for a standalone (raw-bytes) view. */
  private val backend: CoreBackend?,
  private val depth: Int,
) : FlatReads() {

  public override var buf: ByteBuffer = EMPTY
    private set
  private var mappedGen: Int = -1

  private var seq: Int = 0

  /** The batch's command count, valid after [load]. */
  public var count: Int = 0
    private set
  private var offsets: IntArray = IntArray(64)

  /** How many leading [count] commands are replies. */
  public var replyCount: Int = 0
    private set
  protected override var tailAt: Int = 0
    private set

  /** Slots already handed out as held tokens since the last [index]. */
  private val adopted = HashSet<Long>()

  protected override fun heldTok(slot: Long): CoreToken {
    // Standalone mode only: each positive slot becomes a held token the first time it is read in this batch.
    if (backend == null && depth == -1 && slot > 0L && adopted.add(slot)) return CoreToken.held(slot)
    return super.heldTok(slot)
  }

  /**
   * The reused buffer mapped to the step result's generation, re-wrapped only when the generation changed —
   * zero allocation once warm. Indexes the batch. Drive path only; the standalone view indexes its own bytes in
   * [standalone].
   */
  public fun load(result: Long) {
    val g = StepResult.generation(result)
    // The EMPTY test forces the first mapping even if the generation equals the initial -1.
    if (g != mappedGen || buf === EMPTY) {
      buf = backend!!.commandBuffer(depth).order(ByteOrder.LITTLE_ENDIAN)
      mappedGen = g
    }
    index(StepResult.count(result), StepResult.replies(result))
  }

  private fun index(n: Int, replies: Int) {
    // Invalidate every earlier view before the fields change — including on a failed reload.
    seq++
    adopted.clear()
    count = n
    replyCount = replies

    if (FLAT_CHECKS) {
      // Batch magic in the first word.
      if (buf.limit() < 20 || buf.getInt(0) != 1129857585) throw FlatFormatException("not a flat batch")
    }
    tailAt = buf.getInt(8)
    val firstAt = 12
    if (FLAT_CHECKS) {
      // Every record takes at least 8 bytes, so at most (tailAt - 12) / 8 commands fit before the
      // tail, and the tail word itself needs 8 bytes.
      if (tailAt < firstAt || tailAt > buf.limit() - 8 || n < 0 || n > (tailAt - firstAt) / 8
        || replies < 0 || replies > n || buf.getInt(4) != n
      ) {
        throw FlatFormatException("batch count $n replies $replies tail $tailAt")
      }
      if (buf.getLong(tailAt) != 0L) throw FlatFormatException("absent slot")
    }

    if (offsets.size < n) {
      // Grows by doubling and never shrinks, so reused batches stop allocating.
      offsets = IntArray(maxOf(n, offsets.size * 2))
    }
    var off = firstAt
    for (i in 0 until n) {
      if (FLAT_CHECKS && off > tailAt - 8) throw FlatFormatException("record $off")
      val size = buf.getInt(off + 4)
      if (FLAT_CHECKS) {
        // A record is an 8-byte header (kind, field count, size) plus 8 bytes per field, so 3
        // fields means size 32.
        if (size != (buf.getShort(off + 2).toInt() and 0xFFFF) * 8 + 8 || size > tailAt - off) {
          throw FlatFormatException("record $off length $size")
        }
        if (!CmdKind.fieldsOk(buf.getShort(off).toInt() and 0xFFFF, buf.getShort(off + 2).toInt() and 0xFFFF)) {
          throw FlatFormatException("record $off field count")
        }
      }
      offsets[i] = off
      off += size
    }
  }

  /** The [i]-th command as a view. */
  public fun cmd(i: Int): CmdView {
    if (FLAT_CHECKS && (i < 0 || i >= count)) throw FlatFormatException("command index $i")
    // Packs the sequence into the high 32 bits and the offset into the low 32: sequence 3, offset
    // 12 gives 0x3_0000000C.
    return CmdView((seq.toLong() shl 32) or offsets[i].toLong())
  }

  override fun at(p: Long): Int {
    if (FLAT_CHECKS) {
      if ((p ushr 32).toInt() != seq) throw StaleViewException()
      val off = (p and 0xFFFFFFFFL).toInt()
      if (off < 12 || off > buf.limit() - 8) throw FlatFormatException("offset $off")
    }
    // With FLAT_CHECKS off, a stale view is not detected and reads whatever now sits at its
    // offset.
    return (p and 0xFFFFFFFFL).toInt()
  }

  /** Test probe: re-wrap a byte array and re-index it. */
  internal fun reloadForTest(bytes: ByteArray) {
    buf = wrap(bytes)
    index(buf.getInt(4), 0)
  }

  internal fun sequenceForTest(): Int = seq

  public companion object {
    private val EMPTY: ByteBuffer = ByteBuffer.allocate(0)

    /** A drive-path view over the backend's reused buffer — {@link #load} maps and indexes it per command buffer. */
    fun forDepth(backend: CoreBackend, depth: Int): FlatBatch = FlatBatch(backend, depth)

    private fun wrap(bytes: ByteArray): ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * A standalone view over exact bytes a command produced; indexes immediately, depth -1.
     */
    fun standalone(bytes: ByteArray): FlatBatch {
      val b = FlatBatch(null, -1)
      // The magic is checked whatever FLAT_CHECKS says, and before the buffer is assigned.
      if (bytes.size < 20 || b.wrapCheck(bytes) != 1129857585) throw FlatFormatException("not a flat batch")
      b.buf = wrap(bytes)
      // Standalone bytes count every command as a reply.
      b.index(b.buf.getInt(4), b.buf.getInt(4))
      return b
    }
  }

  private fun wrapCheck(bytes: ByteArray): Int = wrap(bytes).getInt(0)
}
