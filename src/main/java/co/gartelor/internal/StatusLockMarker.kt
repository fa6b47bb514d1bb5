package co.gartelor.internal

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Marks a coroutine context that holds SdkCore's status lock, so re-entry is detected. */
internal object StatusLockMarker :
    AbstractCoroutineContextElement(StatusLockMarker), CoroutineContext.Key<StatusLockMarker>

internal fun currentTimeMs(): Long = System.currentTimeMillis()
