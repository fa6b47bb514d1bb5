package io.cloudx.sdk.internal.ads.fullscreen

import kotlinx.coroutines.delay

/** Waits [delayMs], clears the reload's retry job, then hands the reload back as due for retry. */
internal suspend fun FullscreenAdManager<*, *>.armReloadRetry(
    delayMs: Long,
    reload: FullscreenAdManager.ExpiredReload,
) {
    delay(delayMs)
    // Cleared before onReloadRetryDue runs, so the callback never sees a retry job still set.
    reload.retryJob = null
    onReloadRetryDue(reload)
}
