package io.cloudx.sdk.internal.ads.cachedbid

/**
 * Outcome of reading the persistence store.
 *
 * [Missing] means the store holds no record. [Unreadable] means a record could not be read.
 * Outcome of [CachedBidStore.read]. [Unreadable] means this call also deleted the file it read.
 * [Found.version] is the file text that produced [Found.record], used as the token for
 * [CachedBidStore.claim].
 */
internal sealed interface CachedBidRead {
    data class Found(val record: CachedBidRecord, val version: String) : CachedBidRead
    /**
     * Kept apart from Unreadable so an empty store is not treated as a read failure.
     */
    data object Missing : CachedBidRead
    data object Unreadable : CachedBidRead
}
