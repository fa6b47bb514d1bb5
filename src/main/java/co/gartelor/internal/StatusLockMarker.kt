package co.gartelor.internal

import kotlin.coroutines.CoroutineContext

/** Marks a coroutine context that holds SdkCore's status lock, so re-entry is detected. */
internal object StatusLockMarker : CoroutineContext.Element, CoroutineContext.Key<StatusLockMarker> {
    override val key: CoroutineContext.Key<*> get() = this
}

internal fun currentTimeMs(): Long = System.currentTimeMillis()
