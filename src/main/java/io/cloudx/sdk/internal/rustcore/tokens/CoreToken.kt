package io.cloudx.sdk.internal.rustcore.tokens

/**
 * A payload string held either as JVM text or as a handle into the native token store.
 *
 * @property text The payload as JVM text. A store-backed token resolves it on first
 *   read and caches it.
 */
class CoreToken private constructor(
    /** Store handle. 0 iff JVM-only (the empty sentinel or [of]). */
    val ref: Long,
    /** Already-resolved text. Non-null for the empty sentinel and [of]; null until
     * the first [text] read of a store-backed token. */
    @Volatile private var cached: String?
) {
    /**
     * One volatile read into a local, so a concurrent write cannot make this return null. A failed
     * resolve caches "" and is not retried.
     */
    val text: String get() {
        var value = cached
        if (value == null) {
            // Benign race: two threads may both resolve and write.
            value = CoreTokens.resolve(this)
            cached = value
        }
        return value
    }

    /** True for a JVM-only token with no text; never resolves store text. */
    fun isEmpty(): Boolean = ref == 0L && cached.isNullOrEmpty()

    /** Equal refs are equal tokens; JVM-only tokens (ref 0) compare by text. */
    override fun equals(other: Any?): Boolean =
        other is CoreToken && ref == other.ref && (ref != 0L || cached == other.cached)

    /**
     * Matches equals: store-backed tokens hash by ref and ignore cached text. JVM-only tokens hash
     * by text.
     */
    override fun hashCode(): Int = if (ref != 0L) ref.hashCode() else cached.hashCode()

    // Never resolves text here: only the ref or the cached length is shown.
    override fun toString(): String =
        if (ref != 0L && cached == null) "CoreToken(#$ref)"
        else "CoreToken(${cached?.length ?: 0} chars)"

    companion object {
        /** Wraps [text] as a JVM-only token; empty text yields [EMPTY]. */
        fun of(text: String): CoreToken = if (text.isEmpty()) EMPTY else CoreToken(0L, text)

        /** The memoized empty token. */
        val EMPTY: CoreToken = CoreToken(0L, "")

        /** Store-backed wrap, tracked so its ref is released once the token is
         * unreachable. ref 0 yields [EMPTY]. */
        internal fun held(ref: Long): CoreToken {
            // Ref 0 maps to the shared EMPTY, so isEmpty() holds for it.
            if (ref == 0L) return EMPTY
            // Tracked, so reap releases this ref once the token is unreachable.
            return CoreToken(ref, null).also { CoreTokens.track(it) }
        }

        /** Store-backed wrap that is not tracked for release. ref 0 yields [EMPTY]. */
        internal fun unpinned(ref: Long): CoreToken {
            if (ref == 0L) return EMPTY
            // Never tracked, so reap never releases this ref.
            return CoreToken(ref, null)
        }
    }
}
