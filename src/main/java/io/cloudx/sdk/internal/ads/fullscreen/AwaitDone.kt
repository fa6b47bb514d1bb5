package io.cloudx.sdk.internal.ads.fullscreen

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends with no limit of its own; the stall grace bounds it with withTimeoutOrNull.
 */
internal suspend fun awaitDone(done: CompletableDeferred<Unit>) = done.await()
