package io.cloudx.sdk.internal.initialization

import androidx.lifecycle.Lifecycle

/**
 * Whether timed retries may run at the given process lifecycle state: only before any state
 * is reached (INITIALIZED) or while the process is at least STARTED. Other states (CREATED,
 * DESTROYED) deny, leaving only trigger signals to retry.
 */
internal fun allowsTimedRetry(processState: Lifecycle.State): Boolean =
    processState == Lifecycle.State.INITIALIZED || processState.isAtLeast(Lifecycle.State.STARTED)
