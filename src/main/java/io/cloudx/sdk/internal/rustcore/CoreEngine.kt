package io.cloudx.sdk.internal.rustcore

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.rustcore.tokens.CoreTokens
import io.cloudx.sdk.internal.rustcore.wire.Cmd
import io.cloudx.sdk.internal.rustcore.wire.FLAT_CHECKS
import io.cloudx.sdk.internal.rustcore.wire.FlatBatch
import io.cloudx.sdk.internal.rustcore.wire.FlatEventWriter
import io.cloudx.sdk.internal.rustcore.wire.StepResult
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Owns the native core engine and all of its safety invariants.
 *
 * Sink callbacks re-enter the engine synchronously; each re-entrant level gets
 * its own command batch and event writer so nesting can never clobber an outer
 * level's frame. Native failures disable the core for the session instead of
 * crashing the host app.
 */
internal class CoreEngine(
    private val backend: CoreBackend,
    private val mainPoster: MainPoster = MainPoster.Default,
) {
    companion object {
        const val MAX_DEPTH = 4
        const val MAX_DEFERRED = 64
        const val STEP_PUMP = 1
        const val STEP_OBSERVE = 1 shl 1
        const val STEP_DRAIN = 1 shl 2

        @JvmField
        val maxDepthSeen = AtomicInteger()
    }

    @PublishedApi
    internal val lock = ReentrantLock()

    @Volatile
    var isDead = false
        private set

    private val sinks = IntMap<FlatSink>()
    private val nextTarget = AtomicInteger(1)

    @PublishedApi
    internal val queue = FlatEventWriter()

    @PublishedApi
    internal var draining = false
    private val stepWriters = arrayOfNulls<FlatEventWriter>(MAX_DEPTH)
    private val batches = arrayOfNulls<FlatBatch>(MAX_DEPTH)

    @PublishedApi
    internal val undelivered = ArrayDeque<() -> Unit>()
    private var fifoPending = false
    private val logger = CXLogger.forComponent("CoreEngine")

    /**
     * Targets start at 1 and are never reused, so 0 is never a registered target.
     */
    fun registerFlat(sink: FlatSink): Int = lock.withLock {
        val t = nextTarget.getAndIncrement()
        sinks[t] = sink
        t
    }

    fun unregister(target: Int) = lock.withLock {
        sinks.remove(target)
        Unit
    }

    private val deathListeners = CopyOnWriteArrayList<() -> Unit>()
    private val lastDeathListeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Registers a callback run ONCE when the core dies. [last] callbacks run
     * after the normal ones and the deferred callbacks. A registration on an
     * already-dead core runs inline and returns a no-op. [onMain] callbacks are posted through
     * the [MainPoster] rather than run under the engine lock.
     */
    fun addDeathListener(last: Boolean = false, onMain: Boolean = false, listener: () -> Unit): () -> Unit {
        val listeners = if (last) lastDeathListeners else deathListeners
        val fired = AtomicBoolean()
        val notify: () -> Unit = if (onMain) ({ mainPoster.post(listener) }) else listener
        // The flag is also set by the returned remover under the lock, so a removed listener never
        // fires later.
        val dedup: () -> Unit = { if (fired.compareAndSet(false, true)) notify() }
        val deadInline = lock.withLock {
            if (isDead) true else {
                listeners.add(dedup)
                false
            }
        }
        if (deadInline) {
            runCatching { dedup() }
            return {}
        }
        return {
            lock.withLock {
                fired.set(true)
                listeners.remove(dedup)
            }
        }
    }

    fun applyConfig(configJson: ByteArray): Boolean = lock.withLock {
        if (isDead) return false
        runCatching { backend.applyConfig(configJson) }.getOrDefault(false)
    }

    fun applyParsed(configId: Int): Boolean = lock.withLock {
        if (isDead) return false
        runCatching { backend.applyParsed(configId) }.getOrDefault(false)
    }

    /**
     * Appends events built by [write] to the fire-and-forget queue and drains
     * it. No-op on a dead core; no delivery guarantee.
     */
    inline fun post(write: (FlatEventWriter) -> Unit): Unit = lock.withLock {
        if (isDead) return
        writeEvents(queue, write)
        drainLocked()
    }

    /**
     * Like [post], but queues [undelivered] to run if the core dies before a
     * step accepts the event. Returns false only when the core is already
     * dead, where the caller owns the cleanup.
     */
    inline fun defer(noinline undelivered: () -> Unit, write: (FlatEventWriter) -> Unit): Boolean = lock.withLock {
        if (isDead) return false
        writeEvents(queue, write)
        this.undelivered.addLast(undelivered)
        // Does nothing while already draining; the running drain pumps these events.
        if (this.undelivered.size >= MAX_DEFERRED) {
            // Pump once the deferred FIFO reaches its bound.
            drainLocked()
        }
        true
    }

    /**
     * Pumps a request event built by [write]; [read] runs synchronously while
     * the batch is live and its result is returned. [orElse] supplies the
     * result on a dead core or a failed step.
     */
    inline fun <R> request(
        write: (FlatEventWriter) -> Unit,
        orElse: () -> R,
        read: (FlatBatch, Int) -> R,
    ): R {
        lock.withLock {
            if (isDead || !checkDepth()) return orElse()
            // The outermost request steps the shared queue and owns the deferred callbacks. A
            // nested request only steps its own level's writer, with no flags, and leaves those
            // callbacks alone.
            if (!draining) {
                // Counted before writing, so accepted() drops only callbacks whose events were
                // already in the queue that this step consumed.
                val pending = undelivered.size
                writeEvents(queue, write)
                val b = stepLocked(queue, STEP_PUMP) ?: return orElse()
                accepted(pending)
                open++
                try {
                    // Commands from replyCount on run first. If one of them kills the core, orElse
                    // supplies the result instead of read.
                    runFromLocked(b, b.replyCount)
                    return if (isDead) orElse() else read(b, b.replyCount)
                } finally { closeBatch() }
            }
            // Re-entrant (inside a sink callback): step this level's own writer.
            val w = stepWriter()
            writeEvents(w, write)
            val b = stepLocked(w, 0) ?: return orElse()
            open++
            try { return read(b, b.replyCount) } finally { closeBatch() }
        }
    }

    fun destroy() = lock.withLock {
        isDead = true
        queue.reset()
        for (w in stepWriters) w?.reset()
        undelivered.clear()
        sinks.clear()
        // An explicit destroy clears the listeners and deferred callbacks without running them.
        deathListeners.clear()
        lastDeathListeners.clear()
        releaseBackend()
    }

    /**
     * Handles commands [from, count), then — if the engine was not already
     * draining — drains the queue.
     */
    @PublishedApi
    internal fun runFromLocked(b: FlatBatch, from: Int) {
        val wasDraining = draining
        draining = true
        try {
            var i = from
            while (i < b.count) {
                if (isDead) return
                execute(b, b.cmd(i))
                i++
            }
            // Only the outermost run drains the queue, so events that sinks post are pumped after
            // the current batch's commands.
            if (!wasDraining) drainLoopLocked()
        } finally {
            // Restoring the previous flag, rather than clearing it, keeps an outer drain in charge
            // after a nested run.
            draining = wasDraining
        }
    }

    /** Pumps every pending FIFO event (unless already draining). */
    @PublishedApi
    internal fun drainLocked() {
        if (draining) return
        draining = true
        try {
            drainLoopLocked()
        } finally {
            draining = false
        }
    }

    private fun drainLoopLocked() {
        while (!isDead && (!queue.isEmpty() || fifoPending)) {
            val pending = undelivered.size
            val b = stepLocked(queue, STEP_DRAIN) ?: break
            accepted(pending)
            open++
            try {
                var i = 0
                while (i < b.count) {
                    if (isDead) return
                    execute(b, b.cmd(i))
                    i++
                }
            } finally { closeBatch() }
        }
    }

    /** Drops the [n] oldest deferred callbacks that a step consumed. */
    @PublishedApi
    internal fun accepted(n: Int) {
        // Fast path: the step consumed every deferred callback.
        if (n == undelivered.size) {
            undelivered.clear()
        } else {
            // Callbacks deferred during the step stay queued for a later step.
            repeat(n) { undelivered.removeFirst() }
        }
    }

    /** Pumps [w] (one level's own writer) and decodes the frame; null = dead. */
    @PublishedApi
    internal fun stepLocked(w: FlatEventWriter, flags: Int): FlatBatch? {
        CoreTokens.reap()
        val depth = open
        if (depth >= MAX_DEPTH) {
            w.reset()
            die("engine depth $depth")
            return null
        }
        var m = maxDepthSeen.get()
        while (depth > m) {
            // The counter is shared by every engine. The compare-and-set loop only ever raises it,
            // so concurrent steps keep the highest depth.
            if (maxDepthSeen.compareAndSet(m, depth)) break
            m = maxDepthSeen.get()
        }
        val n = w.finish()
        val handle = try {
            backend.stepFlat(depth, w.buffer, n, flags)
        } catch (_: Throwable) {
            -1L
        } finally {
            // The writer is reset even when the native call throws, so its consumed or failed
            // records are never resent.
            w.reset()
        }
        if (handle < 0L) {
            die("engine step failed")
            return null
        }
        // Each depth keeps its own batch, so a nested step cannot overwrite the frame an outer
        // level is still reading.
        val b = batches[depth] ?: FlatBatch.forDepth(backend, depth).also { batches[depth] = it }
        try {
            b.load(handle)
        } catch (e: Exception) {
            die("undecodable commands: ${e.message}")
            return null
        }
        // The backend may report more queued work in the handle; drainLoopLocked keeps stepping
        // while this is set, even with an empty queue.
        fifoPending = StepResult.fifoPending(handle)
        return b
    }

    private fun execute(b: FlatBatch, c: Cmd) {
        val target = with(b) { c.target }
        // Commands for unregistered targets are dropped; a throwing sink is logged and does not
        // disable the core.
        val sink = sinks[target] ?: return
        try {
            sink.execute(b, c)
        } catch (e: Exception) {
            logger.e("Command ${with(b) { c.kind }} failed", e)
        }
    }

    private fun die(reason: String) {
        if (isDead) return
        isDead = true
        logger.e("Rust core disabled for this session: $reason")
        queue.reset()
        for (w in stepWriters) w?.reset()
        val deferred = undelivered.toList().also { undelivered.clear() }
        // Release the backend before any callback runs; the destroy is
        // deferred while a step is still open.
        releaseBackend()
        // die runs under the lock, so snapshotting and clearing here means a listener fires at
        // most once, even if it re-enters.
        val deaths = deathListeners.toList()
        val lastDeaths = lastDeathListeners.toList()
        deathListeners.clear()
        lastDeathListeners.clear()
        // Normal death listeners first, then the deferred callbacks,
        // then the listeners registered as last.
        for (notify in deaths) runCatching { notify() }
        for (cb in deferred) runCatching { cb() }
        for (notify in lastDeaths) runCatching { notify() }
    }

    private var destroyPending = false

    /**
     * Destroys the backend — or defers the destroy until the last open
     * batch closes.
     */
    private fun releaseBackend() {
        destroyPending = true
        if (open == 0) {
            destroyPending = false
            runCatching { backend.destroy() }
        }
    }

    /** Every exit from a pumped step goes through here. */
    @PublishedApi
    internal fun closeBatch() {
        // Every open++ must be paired with exactly one call here, or a deferred backend destroy
        // never runs.
        open--
        if (open == 0 && destroyPending) releaseBackend()
    }

    @PublishedApi
    internal var writing = false

    @PublishedApi
    internal var open = 0

    @PublishedApi
    internal fun stepWriter(): FlatEventWriter {
        // Indexed by open, which checkDepth keeps below MAX_DEPTH before this is reached.
        return stepWriters[open] ?: FlatEventWriter(4096).also { stepWriters[open] = it }
    }

    @PublishedApi
    internal fun checkDepth(): Boolean {
        if (open >= MAX_DEPTH) {
            die("engine depth $open")
            return false
        }
        return true
    }

    @PublishedApi
    internal fun checkNotWriting() {
        // Writers are checked only when FLAT_CHECKS is on; a write lambda that re-enters the
        // engine would otherwise interleave records in a live writer.
        if (FLAT_CHECKS &&
            (writing || queue.writing || stepWriters.any { it?.writing == true })
        ) {
            throw IllegalStateException("Cannot re-enter the engine from an event write lambda")
        }
    }

    /** Runs [write] on [w], rolling the writer back if it throws. */
    @PublishedApi
    internal inline fun writeEvents(w: FlatEventWriter, write: (FlatEventWriter) -> Unit) {
        checkNotWriting()
        val pos = w.posMark()
        val count = w.countMark()
        writing = true
        try {
            write(w)
        } catch (e: Throwable) {
            // Rolling back to the marks keeps a half-written record out of the next step.
            w.rollback(pos, count)
            throw e
        } finally {
            writing = false
            w.end()
        }
    }
}
