package io.cloudx.sdk.internal.rustcore.tokens

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.rustcore.RustCoreJni
import java.lang.ref.PhantomReference
import java.lang.ref.ReferenceQueue
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque

/**
 * Token-store orchestration over [RustCoreJni]: pins store-backed tokens and releases
 * their refs in batches once they become unreachable, and keeps an identity-keyed
 * text-to-token table filled per config ([GENERATIONS] generations) and per response
 * ([RESPONSE_GENERATIONS] generations).
 */
internal object CoreTokens {
    private val logger = CXLogger.forComponent("CoreTokens")

    private const val GENERATIONS = 4
    private const val RESPONSE_GENERATIONS = 8

    private val queue = ReferenceQueue<CoreToken>()
    /**
     * Keeps each Pin strongly reachable. An unreachable Pin would never be enqueued and its ref
     * would never be released.
     */
    private val pins: MutableSet<Pin> = Collections.newSetFromMap(ConcurrentHashMap())
    private val releaseLock = Any()
    private var buf = LongArray(64) // grown on demand; touched only under releaseLock

    // Bind-by-text table. IdentityHashMap matches keys by identity, not String.equals;
    // the generations remember each window's texts FIFO, each clearing its window's
    // keys on eviction (config windows keep keys a newer config window still holds).
    private val bound = IdentityHashMap<String, CoreToken>()
    private val generations = ArrayDeque<List<String>>()
    private val boundLock = Any()
    private val responses = ArrayDeque<List<String>>()
    @Volatile private var warned = false
    @Volatile private var mismatchWarned = false

    /** Number of tracked pins; for tests. */
    internal val liveForTest: Int get() = pins.size

    /** Register a store-backed token for reap. Called from [CoreToken.held]. */
    fun track(t: CoreToken) {
        pins.add(Pin(t, queue))
    }

    /** Releases the refs of all tokens that have become unreachable. */
    fun reap() {
        // Returns at once when nothing is enqueued. One poll is enough, because release drains the
        // rest of the queue in the same batch.
        val pin = queue.poll() as Pin? ?: return
        release(pin)
    }

    /** Binds the config payload (when [configToken] is given) and each attempt text
     * to its token as one generation; only the last [GENERATIONS] generations stay
     * bound. On a count mismatch nothing is bound and a warning is logged once. */
    fun bindConfig(
        configPayload: String,
        configToken: CoreToken?,
        attempts: List<String>,
        attemptTokens: List<CoreToken>,
    ) {
        // On a mismatch nothing is bound, so forText falls back to JVM-only tokens for these
        // texts.
        if (attempts.size != attemptTokens.size) {
            if (!mismatchWarned) {
                mismatchWarned = true
                logger.w(
                    "Config payload tokens do not match the view " +
                        "(${attempts.size} vs ${attemptTokens.size}); sending text"
                )
            }
            return
        }
        synchronized(boundLock) {
            // The extra slot is for the optional config payload.
            val keys = ArrayList<String>(attempts.size + 1)
            if (configToken != null) {
                bound[configPayload] = configToken
                keys.add(configPayload)
            }
            attempts.indices.forEach { i ->
                bound[attempts[i]] = attemptTokens[i]
                keys.add(attempts[i])
            }
            generations.addLast(keys)
            // With 4 generations kept, the 5th call evicts the 1st call's keys.
            if (generations.size > GENERATIONS) {
                generations.removeFirst().forEach { k ->
                    if (generations.none { g -> g.any { it === k } }) bound.remove(k)
                }
            }
        }
    }

    /** The token bound to exactly this string instance, else a JVM-only token for it. */
    fun forText(s: String): CoreToken =
        synchronized(boundLock) { bound[s] } ?: CoreToken.of(s)

    /** Binds each response text to its token as one generation; only the last
     * [RESPONSE_GENERATIONS] generations stay bound. */
    fun bindResponse(texts: List<String>, tokens: List<CoreToken>) {
        // An empty list adds no generation, so it evicts nothing. tokens must be at least as long
        // as texts.
        if (texts.isEmpty()) return
        synchronized(boundLock) {
            texts.indices.forEach { i -> bound[texts[i]] = tokens[i] }
            responses.addLast(texts)
            if (responses.size > RESPONSE_GENERATIONS) {
                responses.removeFirst().forEach(bound::remove)
            }
        }
    }

    /** The ref bound to this string, or 0 on a miss. The ref is not held. */
    fun refFor(s: String): Long = synchronized(boundLock) { bound[s]?.ref ?: 0L }

    /** Looks up the bound ref and takes a native hold on it under the table lock;
     * 0 on a miss or when the hold fails. */
    fun holdForStep(s: String): Long = synchronized(boundLock) {
        // Lookup and hold share the lock, so the entry cannot be evicted between them.
        val ref = bound[s]?.ref ?: 0L
        if (ref != 0L && RustCoreJni.tokHold(ref)) ref else 0L
    }

    /** Takes a native hold on [ref] and wraps it as a tracked token; null when ref
     * is 0 or the hold fails. */
    fun hold(ref: Long): CoreToken? =
        if (ref != 0L && RustCoreJni.tokHold(ref)) CoreToken.held(ref) else null

    /** Text of a store ref; empty on ref 0 or a null native result. */
    fun textOf(ref: Long): String =
        if (ref == 0L) "" else RustCoreJni.tokText(ref)?.toString(Charsets.UTF_8) ?: ""

    /** Resolves a token's text from the store; empty, with a one-time warning, when
     * the store has no text for it or the native library is missing. */
    fun resolve(t: CoreToken): String {
        // A missing native library is treated like a stale ref.
        val bytes = try { RustCoreJni.tokText(t.ref) } catch (_: UnsatisfiedLinkError) { null }
        if (bytes == null) {
            if (!warned) {
                warned = true
                logger.w("Stale payload token #${t.ref}")
            }
            return ""
        }
        return String(bytes, Charsets.UTF_8)
    }

    private fun release(first: Pin) = synchronized(releaseLock) {
        var n = 0
        var dead: Pin? = first
        while (dead != null) {
            pins.remove(dead)
            // Doubles when full (64 → 128 → 256). The larger array is kept for later batches.
            if (n == buf.size) buf = buf.copyOf(n * 2)
            buf[n++] = dead.ref
            dead = queue.poll() as Pin?
        }
        // One JNI call releases the whole batch; a missing native library is ignored.
        try { RustCoreJni.tokRelease(buf, n) } catch (_: UnsatisfiedLinkError) {}
    }

    private class Pin(
        t: CoreToken,
        q: ReferenceQueue<CoreToken>,
    ) : PhantomReference<CoreToken>(t, q) {
        /**
         * Copied here because PhantomReference.get always returns null, so the token cannot be
         * read after it is enqueued.
         */
        val ref: Long = t.ref
    }
}
