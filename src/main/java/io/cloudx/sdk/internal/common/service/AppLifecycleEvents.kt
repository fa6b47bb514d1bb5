/*
 * Exposes the process lifecycle as an event stream and as a started check. Both use the owner
 * lifecycle once it has left INITIALIZED, and otherwise defer to AppForeground.
 * ownerLifecycleProvider is a var so the lifecycle can be swapped, with
 * defaultOwnerLifecycleProvider keeping the process owner.
 */
package io.cloudx.sdk.internal.common.service

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

internal val defaultOwnerLifecycleProvider: () -> Lifecycle = { ProcessLifecycleOwner.get().lifecycle }

internal var ownerLifecycleProvider: () -> Lifecycle = defaultOwnerLifecycleProvider

fun processLifecycleEvents(): Flow<Lifecycle.Event> {
    val owned = runCatching { ownerLifecycleProvider() }.getOrNull()
    return if (owned != null && owned.currentState != Lifecycle.State.INITIALIZED) {
        // Each collector adds its own observer, which is removed when collection ends. A new
        // observer is first brought up to the current state, so collectors also receive those
        // catch-up events. addObserver runs on the main dispatcher through flowOn, and events pass
        // through a buffered channel via trySend.
        callbackFlow {
            val observer = LifecycleEventObserver { _, event -> trySend(event) }
            owned.addObserver(observer)
            awaitClose { owned.removeObserver(observer) }
        }.buffer(Channel.BUFFERED)
            .flowOn(Dispatchers.Main.immediate)
    } else {
        AppForeground.getEvents()
    }
}

/**
 * If the provider throws or the lifecycle is still INITIALIZED, the answer comes from
 * AppForeground.isStarted.
 */
fun isProcessStarted(): Boolean {
    val owned = runCatching { ownerLifecycleProvider() }.getOrNull()
    return if (owned != null && owned.currentState != Lifecycle.State.INITIALIZED) {
        owned.currentState.isAtLeast(Lifecycle.State.STARTED)
    } else {
        AppForeground.isStarted()
    }
}
