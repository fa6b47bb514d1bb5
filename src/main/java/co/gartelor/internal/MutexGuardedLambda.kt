package co.gartelor.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Drains the store's polls under its wake mutex unless the store is closed.
 */
internal class MutexGuardedLambda(
  private val owner: SdkStateStore,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Closed is checked after the lock is acquired, so a store closed while this waited is not
    // drained.
    owner.wakeMutex.withLock { if (!owner.closed) owner.pollingLoop() }
  }
}
