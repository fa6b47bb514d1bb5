package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.Job

/**
 * The publisher's auto-refresh start and stop calls, in order. Each submission gets a token; only
 * the latest one may still act once it runs.
 */
internal class AutoRefreshRequests {
    private val lock = Any()
    private var latestToken = 0L
    private var latestStart: Boolean? = null

    fun submit(start: Boolean, block: (token: Long) -> Job): Job {
        val token = synchronized(lock) {
            latestStart = start
            ++latestToken
        }
        return block(token)
    }

    fun isLatest(token: Long): Boolean = synchronized(lock) { token == latestToken }

    /** True when the latest submission asked to stop. */
    fun latestIsStop(): Boolean = synchronized(lock) { latestStart == false }
}
