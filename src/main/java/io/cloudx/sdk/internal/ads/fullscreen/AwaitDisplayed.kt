package io.cloudx.sdk.internal.ads.fullscreen

import kotlinx.coroutines.CompletableDeferred

/** Suspends until [displayed] completes. */
internal suspend fun awaitDisplayed(displayed: CompletableDeferred<Unit>) = displayed.await()
